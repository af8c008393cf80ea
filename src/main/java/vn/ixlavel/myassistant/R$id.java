package vn.ixlavel.myassistant;

/**
 * Declared abstract, so it cannot be instantiated directly; it only groups the static IDs.
 */
public abstract class R$id {
    /**
     * The values rise strictly from one field to the next down the whole list, so no two names
     * here share an ID.
     */
    public static int accountIcon = 0x7f0a0031;
    public static int accountName = 0x7f0a0032;
    public static int appIcon = 0x7f0a0058;
    public static int appNameText = 0x7f0a0059;
    public static int avatarPreview = 0x7f0a0062;
    public static int bottomBar = 0x7f0a006c;
    public static int bottomControl = 0x7f0a006d;
    /**
     * Look a button up on the hierarchy that actually contains it. A lookup from the wrong root
     * returns null, and calling setOnClickListener on that result throws NullPointerException.
     */
    public static int btnAddAddress = 0x7f0a0077;
    public static int btnApplyReferral = 0x7f0a0078;
    public static int btnCheckUpdate = 0x7f0a0079;
    public static int btnClose = 0x7f0a007a;
    public static int btnCloseGuide = 0x7f0a007b;
    public static int btnDonate = 0x7f0a007c;
    public static int btnExit = 0x7f0a007d;
    public static int btnFilterAlbum = 0x7f0a007e;
    public static int btnFilterArtist = 0x7f0a007f;
    public static int btnFilterFolder = 0x7f0a0080;
    public static int btnFullGuide = 0x7f0a0081;
    public static int btnHelp = 0x7f0a0082;
    public static int btnInstallSpotify = 0x7f0a0083;
    public static int btnInstallYoutube = 0x7f0a0084;
    public static int btnLanguageEn = 0x7f0a0085;
    public static int btnLanguageVi = 0x7f0a0086;
    public static int btnLogout = 0x7f0a0087;
    public static int btnLogoutCancel = 0x7f0a0088;
    public static int btnLogoutConfirm = 0x7f0a0089;
    /**
     * Buttons inside a custom dialog must be found on the dialog's own inflated view or through
     * dialog.findViewById. The Activity's hierarchy does not include the dialog window, so an
     * Activity-level lookup returns null.
     */
    public static int btnNegative = 0x7f0a008a;
    public static int btnNext = 0x7f0a008b;
    public static int btnOpenYoutube = 0x7f0a008c;
    public static int btnPackageExperience = 0x7f0a008d;
    public static int btnPackageLongHaul = 0x7f0a008e;
    public static int btnPackageSmall = 0x7f0a008f;
    public static int btnPackageStandard = 0x7f0a0090;
    public static int btnPlayGroup = 0x7f0a0091;
    public static int btnPlayHeader = 0x7f0a0092;
    public static int btnPlayPause = 0x7f0a0093;
    public static int btnPositive = 0x7f0a0094;
    public static int btnPrev = 0x7f0a0095;
    public static int btnPrivacy = 0x7f0a0096;
    public static int btnPrivacyAgree = 0x7f0a0097;
    public static int btnPrivacyDecline = 0x7f0a0098;
    public static int btnPrivacyView = 0x7f0a0099;
    public static int btnReferral = 0x7f0a009a;
    public static int btnReferralClose = 0x7f0a009b;
    public static int btnResize = 0x7f0a009c;
    public static int btnSaveQRCode = 0x7f0a009d;
    public static int btnScan = 0x7f0a009e;
    public static int btnSendCrashLog = 0x7f0a009f;
    public static int btnSendReport = 0x7f0a00a0;
    public static int btnSetDefaultAssistant = 0x7f0a00a1;
    public static int btnSettings = 0x7f0a00a2;
    public static int btnShareQRCode = 0x7f0a00a3;
    public static int btnShareReferral = 0x7f0a00a4;
    public static int btnShowList = 0x7f0a00a5;
    public static int btnTerms = 0x7f0a00a6;
    public static int btnTestVoiceCommand = 0x7f0a00a7;
    public static int btnTestVolumeSolution1 = 0x7f0a00a8;
    public static int btnTestVolumeSolution2 = 0x7f0a00a9;
    public static int btnTestVolumeSolution3 = 0x7f0a00aa;
    public static int btnTopUpChat = 0x7f0a00ab;
    public static int btnTopUpClose = 0x7f0a00ac;
    public static int btnUpdateLater = 0x7f0a00ad;
    public static int btnUpdateNow = 0x7f0a00ae;
    public static int channelName = 0x7f0a00bd;
    public static int controlBar = 0x7f0a00d2;
    public static int cropButton = 0x7f0a00d7;
    public static int cropOverlayView = 0x7f0a00d8;
    /**
     * currentTimeText and currentTimeTextView are two distinct IDs. A lookup with one never finds
     * a view declared with the other, so the code and the layout must agree on which name is used.
     */
    public static int currentTimeText = 0x7f0a00da;
    public static int currentTimeTextView = 0x7f0a00db;
    public static int deleteZoneBg = 0x7f0a00e5;
    public static int deleteZoneRoot = 0x7f0a00e6;
    public static int delete_icon = 0x7f0a00e7;
    public static int dialogMessage = 0x7f0a00ef;
    public static int dialogTitle = 0x7f0a00f0;
    /**
     * Android saves and restores view state, such as typed text, keyed by view ID. A view with no
     * ID loses that state on recreation, and two views sharing an ID in one hierarchy overwrite
     * each other's saved state.
     */
    public static int etAddress = 0x7f0a0113;
    public static int etCoordinates = 0x7f0a0114;
    public static int etName = 0x7f0a0115;
    public static int etPronoun = 0x7f0a0116;
    public static int etReferralCode = 0x7f0a0117;
    public static int etWelcomeMessage = 0x7f0a0118;
    public static int exitButton = 0x7f0a0119;
    public static int expandIcon = 0x7f0a014d;
    public static int expandableListView = 0x7f0a014f;
    public static int feedbackAppIcon = 0x7f0a0152;
    public static int feedbackCard = 0x7f0a0153;
    public static int feedbackText = 0x7f0a0154;
    public static int groupTitle = 0x7f0a016e;
    public static int guideCard = 0x7f0a0172;
    public static int iconAlbumArt = 0x7f0a017f;
    public static int iconAssistant = 0x7f0a0180;
    public static int iconNext = 0x7f0a0181;
    public static int iconPlayPause = 0x7f0a0182;
    public static int iconPrev = 0x7f0a0183;
    public static int iconRepeat = 0x7f0a0184;
    public static int iconShuffle = 0x7f0a0185;
    public static int imageView = 0x7f0a018c;
    public static int imgDonateQR = 0x7f0a018d;
    public static int imgReferralQr = 0x7f0a018e;
    /**
     * An ID used in a layout inflated many times, such as a list row, exists once per inflated
     * copy. findViewById from an outer view returns only the first match in traversal order, so
     * each row's views must be looked up on that row's own root.
     */
    public static int itemChannel = 0x7f0a0198;
    public static int itemThumbnail = 0x7f0a0199;
    public static int itemTitle = 0x7f0a019a;
    public static int ivDragHandle = 0x7f0a019c;
    public static int layoutMusicSourceInstall = 0x7f0a01a1;
    public static int leftPanel = 0x7f0a01a3;
    public static int leftRegion = 0x7f0a01a4;
    public static int linkBar = 0x7f0a01ab;
    public static int listeningBottomBar = 0x7f0a01ae;
    public static int lv_named_addresses = 0x7f0a01b2;
    public static int lv_unnamed_addresses = 0x7f0a01b3;
    public static int main = 0x7f0a01b5;
    public static int mainContent = 0x7f0a01b6;
    public static int mainLayout = 0x7f0a01b7;
    /**
     * Menu item IDs are matched against MenuItem.getItemId() in the item-click callback. Since
     * these fields are not constants, that match must be an if/else chain, and the callback should
     * return true once it handles the item.
     */
    public static int menu_delete = 0x7f0a01d3;
    public static int menu_rename = 0x7f0a01d4;
    public static int musicVisualizer = 0x7f0a01f7;
    public static int overlayRoot = 0x7f0a0220;
    public static int overlay_image = 0x7f0a0221;
    public static int privacyTextView = 0x7f0a0233;
    public static int progressLoudnessScan = 0x7f0a0234;
    public static int quickGuideLayout = 0x7f0a0237;
    public static int quickGuideText = 0x7f0a0238;
    public static int rightRegion = 0x7f0a0241;
    public static int rvMusicSourceOrder = 0x7f0a0248;
    public static int scrollView = 0x7f0a0251;
    public static int seekBar = 0x7f0a025d;
    public static int selectImageButton = 0x7f0a025e;
    public static int songTitle = 0x7f0a0273;
    public static int spinnerMapChoice = 0x7f0a0278;
    public static int spinnerPlaylistOrder = 0x7f0a0279;
    /**
     * Compound buttons report changes through their checked-change listener. Because restored
     * state can set the checked value again during recreation, a listener attached before
     * restoration may fire without a user tap.
     */
    public static int switchAutoOpenMapOnStart = 0x7f0a0291;
    public static int switchCreateLogFile = 0x7f0a0292;
    public static int switchOverlayIcon = 0x7f0a0293;
    public static int switchVideoWarning = 0x7f0a0294;
    public static int switchWelcome = 0x7f0a0295;
    public static int switchWelcomeWaitAudio = 0x7f0a0296;
    public static int textResult = 0x7f0a02aa;
    public static int toolbar = 0x7f0a02be;
    /**
     * Like the current-time pair above, totalTimeText and totalTimeTextView are separate IDs, and
     * each lookup finds only the view declared with its own name.
     */
    public static int totalTimeText = 0x7f0a02c1;
    public static int totalTimeTextView = 0x7f0a02c2;
    public static int tvArtist = 0x7f0a02cf;
    public static int tvChatQuotaGuide = 0x7f0a02d0;
    public static int tvCrashInfo = 0x7f0a02d1;
    public static int tvDefaultMap = 0x7f0a02d2;
    public static int tvDonateMessage = 0x7f0a02d3;
    public static int tvEnterReferralLabel = 0x7f0a02d4;
    public static int tvHeader = 0x7f0a02d5;
    public static int tvListTitle = 0x7f0a02d6;
    public static int tvLogoutMessage = 0x7f0a02d7;
    public static int tvLogoutTitle = 0x7f0a02d8;
    public static int tvLoudnessScanCount = 0x7f0a02d9;
    public static int tvLoudnessScanMessage = 0x7f0a02da;
    public static int tvMapAppsEmpty = 0x7f0a02db;
    public static int tvMusicSourceInstallMessage = 0x7f0a02dc;
    public static int tvMusicSourceOrder = 0x7f0a02dd;
    public static int tvMusicSourceOrderNote = 0x7f0a02de;
    public static int tvMyReferralCode = 0x7f0a02df;
    public static int tvMyReferralLabel = 0x7f0a02e0;
    public static int tvNamedList = 0x7f0a02e1;
    public static int tvNowPlaying = 0x7f0a02e2;
    public static int tvPlaylistOrder = 0x7f0a02e3;
    public static int tvPrivacyMessage = 0x7f0a02e4;
    public static int tvPrivacyTitle = 0x7f0a02e5;
    public static int tvReferralHint = 0x7f0a02e6;
    public static int tvReferralTitle = 0x7f0a02e7;
    public static int tvSongTitle = 0x7f0a02e8;
    public static int tvSourceName = 0x7f0a02e9;
    public static int tvSourceStatus = 0x7f0a02ea;
    public static int tvTopUpTitle = 0x7f0a02eb;
    public static int tvUnNamedList = 0x7f0a02ec;
    public static int tvUpdateMessage = 0x7f0a02ed;
    public static int tvUpdateTitle = 0x7f0a02ee;
    public static int txtBuildInfo = 0x7f0a02ef;
    public static int txtChatQuota = 0x7f0a02f0;
    public static int userGuideRoot = 0x7f0a02f6;
    public static int videoInfoLayout = 0x7f0a02f9;
    public static int videoListContainer = 0x7f0a02fa;
    /**
     * A RecyclerView lays out nothing until both an adapter and a layout manager are set on it
     * after lookup.
     */
    public static int videoRecyclerView = 0x7f0a02fb;
    public static int videoThumbnail = 0x7f0a02fc;
    public static int videoTitle = 0x7f0a02fd;
    public static int visualizer = 0x7f0a0308;
    public static int waveView = 0x7f0a0309;
    public static int webView = 0x7f0a030a;
    public static int youtubePlayerView = 0x7f0a0317;
}
