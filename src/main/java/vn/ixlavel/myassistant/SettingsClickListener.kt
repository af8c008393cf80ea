/*
 * Routes each settings-screen click to one action, chosen by the option code given at construction
 * and run against the same SettingsActivity. Codes 0 to 2 queue a spoken volume test, others open
 * pages or activities, and several build Material dialogs whose buttons are wired to separate
 * listener classes that receive the dialog and shared holders. The referral dialog is shown first
 * and then filled from an asynchronous Firestore lookup of the user's document, so its content
 * arrives after it appears. Any code without its own branch opens a free-text voice-command test
 * dialog.
 */
package vn.ixlavel.myassistant

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.jvm.internal.Ref

class SettingsClickListener(val activity: SettingsActivity,
val option: Int) : View.OnClickListener {
    override fun onClick(v: View?){
        val a = activity
        // option is a val, so one listener instance performs the same action whichever view it is
        // attached to.
        when (option) {
            0 -> { // gọi hàm test giải pháp 1 kênh ALARM (TTS/Loa)
                // Codes map to VolumeTestAction variants in reverse: option 0 passes variant 2
                // (the alarm branch), option 1 passes 1 (navigation), and option 2 passes 0 (media
                // with loudness boost); the action is handed to runWhenReady instead of being
                // invoked here.
                val speech = VolumeTestSpeech.get(a)
                val alarmText = a.getString(R.string.volume_test_solution_1)
                Log.d("VolumeTestSpeech", "=== TEST GIẢI PHÁP 1: STREAM_ALARM MAX ===")
                speech.runWhenReady(VolumeTestAction(speech, alarmText, 2))
            }
            1 -> { // gọi hàm test giải pháp 2 kênh NAVIGATION (dẫn đường)
                val speech = VolumeTestSpeech.get(a)
                val navText = a.getString(R.string.volume_test_solution_2)
                Log.d("VolumeTestSpeech", "=== TEST GIẢI PHÁP 2: NAVIGATION_GUIDANCE ===")
                speech.runWhenReady(VolumeTestAction(speech, navText, 1))
            }
            2 -> { // gọi hàm test giải pháp 3 kênh MUSIC/MEDIA (+ Loudness Enhancer)
                val speech = VolumeTestSpeech.get(a)
                val mediaText = a.getString(R.string.volume_test_solution_3)
                Log.d("VolumeTestSpeech", "=== TEST GIẢI PHÁP 3: STREAM_MUSIC + LOUDNESS ENHANCER ===")
                speech.runWhenReady(VolumeTestAction(speech, mediaText, 0))
            }
            3 -> {
                val intent = Intent(a, AddressManagerActivity::class.java)
                a.startActivity(intent)
            }
            4 -> { a.openUrl(WebPageUrls.resolve(a, "privacy.html", "privacy-en.html")) } //chính sách bảo mật
            5 -> { a.openUrl(WebPageUrls.resolve(a, "terms.html", "terms-en.html")) } // Điều khoản sử dụng
            6 -> {
                // The flag and the first-open mark are both written before finish(), so they are
                // already in place while the activity tears down.
                a.setupInProgress = true
                AppVersionHelper.markFirstOpenDone(a)
                a.finish()
            }
            7 -> { // Nút đăng nhập / đăng xuất Google
            // Nếu đã đăng nhập -> Bấm là hỏi ngắt kết nối
                if (GoogleSignIn.getLastSignedInAccount(a) != null) {
                    val inflater = a.layoutInflater
                    val dialogView = inflater.inflate(R.layout.dialog_logout_confirm, null)
                    val dialogBuilder = MaterialAlertDialogBuilder(a, R.style.MyAlertDialogTheme).setView(dialogView)
                    // Zeroing all four background insets lets the dialog background reach the
                    // window edges instead of keeping the default Material margin.
                    dialogBuilder.setBackgroundInsetStart(0)
                    dialogBuilder.setBackgroundInsetEnd(0)
                    dialogBuilder.setBackgroundInsetTop(0)
                    dialogBuilder.setBackgroundInsetBottom(0)
                    val dialog = dialogBuilder.create()

    // Thiết lập các nút bấm ngay trên giao diện của chính dialog vừa inflate xong
                    val btnConfirm = dialogView.findViewById<Button>(R.id.btnLogoutConfirm)
                    // Confirm hands sign-out to SignOutClickListener together with the dialog,
                    // while cancel only dismisses and leaves the account signed in.
                    btnConfirm.setOnClickListener(SignOutClickListener(dialog, a, 0))
                    val btnCancel = dialogView.findViewById<Button>(R.id.btnLogoutCancel)
                    btnCancel.setOnClickListener { dialog.dismiss() }

                    dialog.show()
                    // Called after show(), so the adjustment applies to the window that is on
                    // screen.
                    a.adjustDialogWindow(dialog, dialogView)
                } else {
            // Nếu chưa đăng nhập -> Bấm là đi kết nối
                    a.startActivityForResult(
                        a.googleSignInClient.signInIntent,
                        a.signInRequestCode,
                    )
                }
            }
            8 -> { // mở ImageCropActivity để cắt ảnh
                val intent = Intent(a, ImageCropActivity::class.java)
                // Launched through the activity's activityResultLauncher, so the crop result goes
                // to whatever callback that launcher was registered with.
                a.activityResultLauncher.launch(intent)
            }
            9 -> {
                a.openUrl(WebPageUrls.resolve(a, "privacy.html", "privacy-en.html"))
            }   // Chính sách bảo mật
            10 -> {
                val backupDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // listFiles returns null only when the Downloads directory can't be listed, and
                // only then is the single "no files" label shown; a readable folder with no
                // matching files gives an empty array and an empty choice list.
                val backupFiles = backupDir.listFiles(BackupFileFilter())
                val fileNames = backupFiles?.map { it.name }?.toTypedArray()
                    ?: arrayOf(a.getString(R.string.report_no_files))
                // This one list is handed to both the item listener and the Send button listener,
                // so both work on the same selection.
                val selectedFiles = ArrayList<java.io.File>()

                val reportBuilder = MaterialAlertDialogBuilder(a, R.style.MyAlertDialogTheme)
                    .setTitle(a.getString(R.string.report_select_file_title))
                // When backupFiles is null, the label shown has no file behind it, and the
                // selection listener receives null alongside it.
                reportBuilder.setMultiChoiceItems(fileNames, null, FileSelectionListener(selectedFiles, backupFiles))
                reportBuilder.setPositiveButton(a.getString(R.string.report_send), SettingsDialogClickListener(selectedFiles, a, 0))
                reportBuilder.setNegativeButton(a.getString(R.string.overlay_dialog_cancel), null)
                reportBuilder.show()
            }

            11 -> {
                ChatTopUpUi.showTopUpDialog(a, a.paymentManager, null)
            } // nạp tiền
            12 -> {
                // Mã giới thiệu — đọc users/{email} trên Firestore; email lấy từ Firebase, rồi Google, rồi SharedPrefs.
                val act = activity
                // Email comes from Firebase, then Google, then stored prefs. It is the Firestore
                // document ID, which sign-in writes lowercased, so each source is lowercased too.
                var email = (FirebaseAuth.getInstance().currentUser?.email ?: "").trim().lowercase()
                if (email.isBlank()) {
                    email = (GoogleSignIn.getLastSignedInAccount(act)?.email ?: "").trim().lowercase()
                    if (email.isBlank()) {
                        email = AppPreferences(act).preferences.getString("USER_EMAIL", "").toString().trim().lowercase()
                    }
                }
                // If no source yields an email, the dialog is never built and the user only sees
                // the toast.
                if (email.isBlank()) {
                    Toast.makeText(act, R.string.referral_login_required, Toast.LENGTH_LONG).show()
                    return
                }
                val view = LayoutInflater.from(act).inflate(R.layout.dialog_referral, null)
                val tvMyCode = view.findViewById<TextView>(R.id.tvMyReferralCode)
                val imgQr = view.findViewById<ImageView>(R.id.imgReferralQr)
                val etInvite = view.findViewById<EditText>(R.id.etReferralCode)
                val btnShare = view.findViewById<Button>(R.id.btnShareReferral)
                val btnApply = view.findViewById<Button>(R.id.btnApplyReferral)
                val btnClose = view.findViewById<Button>(R.id.btnReferralClose)
                val referralBuilder = MaterialAlertDialogBuilder(act, R.style.MyAlertDialogTheme)
                    .setView(view)
                // Bỏ inset nền Material.
                referralBuilder.setBackgroundInsetStart(0)
                referralBuilder.setBackgroundInsetEnd(0)
                referralBuilder.setBackgroundInsetTop(0)
                referralBuilder.setBackgroundInsetBottom(0)
                val d = referralBuilder.create()
                btnClose.setOnClickListener { d.dismiss() }
                // Both Kotlin Ref holders start with a null element. The same pair goes to the
                // share listener here and to AuthResultCapture below, so whatever
                // AuthResultCapture stores in them is what the share button reads.
                val shareUrl = Ref.ObjectRef<String>()
                val myCode = Ref.ObjectRef<String>()
                btnShare.setOnClickListener(DialogClickListener(shareUrl, myCode, act, 0))
                btnApply.setOnClickListener(ReferralApplyClickListener(etInvite, act, btnApply, d))
                d.show()
                d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Width is 92% of the screen's pixel width, truncated to Int. For example, 1080 *
                // 0.92 = 993.6 gives 993 px, and the height wraps the content.
                d.window?.setLayout((act.resources.displayMetrics.widthPixels * 0.92f).toInt(), FrameLayout.LayoutParams.WRAP_CONTENT)
                // Bỏ nền và padding của các view cha cho tới decorView.
                var p = view.parent as? View
                while (p != null && p != d.window?.decorView) {
                    p.background = null
                    p.setPadding(0, 0, 0, 0)
                    p = p.parent as? View
                }

                val onLinkReady = AuthResultCapture(myCode, shareUrl)
                // The Firestore request starts only after the dialog is visible, and the document
                // ID is the lowercased email picked above.
                val task = FirebaseFirestore.getInstance().collection("users").document(email).get()
                val onDocument = ReferralCodeHandler(act, tvMyCode, imgQr, onLinkReady, email, 1)
                // Success goes through MultiCallbackListener, which wraps ReferralCodeHandler;
                // failure goes to ReferralFailureListener along with the code TextView.
                task.addOnSuccessListener(MultiCallbackListener(onDocument, 15))
                    .addOnFailureListener(ReferralFailureListener(tvMyCode, 2))
            }
            else -> {
                // Reached for every option outside 0 to 12, including negative values.
                val input = EditText(a).apply {
                    hint = a.getString(R.string.test_voice_command_hint)
                    // 16 dp converted to pixels and truncated; for example, a density of 2.75
                    // gives 44 px on every side.
                    val p = (16 * resources.displayMetrics.density).toInt()
                    setPadding(p, p, p, p)
                }
                MaterialAlertDialogBuilder(a, R.style.MyAlertDialogTheme)
                    .setTitle(R.string.test_voice_command_title)
                    .setView(input)
                    .setPositiveButton(
                        R.string.test_voice_command_run,
                        SettingsDialogClickListener(input, a, 1),
                    )
                    .setNegativeButton(R.string.overlay_dialog_cancel, null)
                    .show()
            }

        }
    }
}
