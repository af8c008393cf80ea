/*
 * Robolectric tests, run in the Vietnamese locale, that drive AddressManagerActivity through its
 * two lists, popup menus and rename dialog, and that check AddressRepository's one-time import
 * from shared preferences. Each test starts from an empty book. open() inserts the addresses
 * before building the screen, then waits until the two lists together show them all. pick() and
 * rename() reach the popup and the dialog through Robolectric's window-manager and dialog shadows,
 * because those windows are outside the activity's view tree.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import vn.ixlavel.myassistant.PhoneHost.app
import vn.ixlavel.myassistant.PhoneHost.waitUntil
import vn.ixlavel.myassistant.data.repository.AddressRepository

/** Issue 9, jobs 3 and 5: the address book screen and the import of addresses kept in preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class AddressBookTest {
    private val book get() = AddressRepository.getInstance(app)

    @Before
    fun emptyBook() = PhoneHost.freshAddressBook()

    /**
     * Inserting before buildActivity means the screen's first load can see the addresses. The wait
     * covers a load that finishes after setup().
     */
    private fun open(vararg saved: AddressInfo): AddressManagerActivity {
        runBlocking { saved.forEach { book.insertAddress(it) } }
        val screen = Robolectric.buildActivity(AddressManagerActivity::class.java).setup().get()
        waitUntil("the lists") { rows(screen, R.id.lv_named_addresses).size + rows(screen, R.id.lv_unnamed_addresses).size == saved.size }
        return screen
    }

    /**
     * Rows are compared as the adapter items' toString(). A list with no adapter counts as having
     * no rows.
     */
    private fun rows(screen: AddressManagerActivity, list: Int): List<String> =
        screen.findViewById<ListView>(list).adapter?.let { a -> (0 until a.count).map { a.getItem(it).toString() } }.orEmpty()

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /** Taps a row, then the item of the popup menu that opens over it. */
    private fun pick(screen: AddressManagerActivity, list: Int, position: Int, item: Int) {
        val listView = screen.findViewById<ListView>(list)
        // Measuring and laying out at 1000 by 1000 px gives the list child views, so
        // getChildAt(position) returns the tapped row.
        listView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        listView.layout(0, 0, 1000, 1000)
        listView.performItemClick(listView.getChildAt(position), position, 0)
        PhoneHost.idle()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        // The newest window comes first. The popup is the window holding a ListView whose first
        // item is a MenuItem, which tells it apart from the activity's lists of addresses.
        val menu = windows.reversed().firstNotNullOf { w -> find(w, ListView::class.java)?.takeIf { l -> l.adapter.let { it != null && it.count > 0 && it.getItem(0) is android.view.MenuItem } } }
        // The menu item is chosen by id, not by position, so the order of menu items does not
        // matter.
        val index = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).itemId == item }
        menu.performItemClick(null, index, 0)
        PhoneHost.idle()
    }

    /** Renames a row through the popup's dialog. */
    private fun rename(screen: AddressManagerActivity, list: Int, position: Int, name: String) {
        pick(screen, list, position, R.id.menu_rename)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        PhoneHost.idle()
    }

    @Test
    fun theBookListsRenamesAndDeletes() {
        // One named address and two unnamed ones. The unnamed list shows "chợ bến thành" before
        // "hồ gươm".
        val screen = open(AddressInfo("Nhà", "12 Lê Lợi", ""), AddressInfo("", "hồ gươm", ""), AddressInfo("", "chợ bến thành", ""))
        assertEquals(listOf("Nhà: 12 Lê Lợi"), rows(screen, R.id.lv_named_addresses))
        assertEquals(listOf("chợ bến thành", "hồ gươm"), rows(screen, R.id.lv_unnamed_addresses))
        // Both headers take the count as a string argument.
        assertEquals(screen.getString(R.string.named_address, "1"), screen.findViewById<TextView>(R.id.tvNamedList).text)
        assertEquals(screen.getString(R.string.unnamed_address, "2"), screen.findViewById<TextView>(R.id.tvUnNamedList).text)

        // Row 1 of the unnamed list is "hồ gươm". The name " Hồ " is saved trimmed, and the
        // address moves to the named list ahead of "Nhà".
        rename(screen, R.id.lv_unnamed_addresses, 1, " Hồ ")
        waitUntil("the rename") { rows(screen, R.id.lv_named_addresses).size == 2 }
        assertEquals(listOf("Hồ: hồ gươm", "Nhà: 12 Lê Lợi"), rows(screen, R.id.lv_named_addresses))
        assertEquals(listOf("chợ bến thành"), rows(screen, R.id.lv_unnamed_addresses))

        // After the rename, row 1 of the named list is "Nhà", so deleting it leaves only "Hồ".
        pick(screen, R.id.lv_named_addresses, 1, R.id.menu_delete)
        waitUntil("the delete") { rows(screen, R.id.lv_named_addresses).size == 1 }
        assertEquals(listOf("Hồ: hồ gươm"), rows(screen, R.id.lv_named_addresses))
        // Each stored entry is labeled by its name, or by its address when unnamed.
        assertEquals(listOf("chợ bến thành", "Hồ"), runBlocking { book.getAll() }.map { it.name.ifEmpty { it.address } })
    }

    @Test
    fun aNameTakenByAnotherAddressOrEmptyIsRefused() {
        val screen = open(AddressInfo("Home", "12 Lê Lợi", ""), AddressInfo("Work", "1 Hai Bà Trưng", ""))
        // "home" clashes with "Home" when case is ignored, and a name of only spaces counts as
        // empty. Both are refused with the same toast, and both rows stay unchanged.
        for (taken in listOf("home", "  ")) {
            // Clearing earlier toasts makes each round wait for its own refusal.
            ShadowToast.reset()
            rename(screen, R.id.lv_named_addresses, 1, taken)
            waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.toast_name_exists_or_empty) }
            assertEquals(listOf("Home: 12 Lê Lợi", "Work: 1 Hai Bà Trưng"), rows(screen, R.id.lv_named_addresses))
        }
        // Its own name in another case is no clash.
        rename(screen, R.id.lv_named_addresses, 0, "HOME")
        // The accepted name is shown exactly as typed.
        waitUntil("the rename") { rows(screen, R.id.lv_named_addresses).first() == "HOME: 12 Lê Lợi" }
    }

    @Test
    fun legacyAddressesAreImportedOnce() {
        // The preferences file and the two keys that the import reads from.
        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val home = AddressInfo("Nhà", "12 Lê Lợi", "16.46,107.59")
        // The same home address sits under both keys, so the import must store it only once.
        // commit() writes before the import runs.
        prefs.edit()
            .putString("saved_addresses", Gson().toJson(listOf(home)))
            .putString("ADDRESSES", Gson().toJson(listOf(home, AddressInfo("", "hồ gươm", ""))))
            .commit()
        runBlocking {
            // The second run must add nothing.
            book.migrateFromPrefs()
            book.migrateFromPrefs()
        }
        // Coordinates survive the import, and the duplicated home address appears once.
        assertEquals(
            listOf(AddressInfo("", "hồ gươm", ""), home),
            runBlocking { book.getAll() }.map { AddressInfo(it.name, it.address, it.coordinates) },
        )
        // Both keys are removed once the import has run.
        assertFalse(prefs.contains("saved_addresses") || prefs.contains("ADDRESSES"))
    }
}
