/*
 * Shows the saved addresses in two lists, one for addresses that have a name and one for those
 * without, both loaded from AddressRepository. onCreate starts a lifecycleScope coroutine that
 * loads both lists and then builds their adapters. The delete and rename methods write to the
 * repository, then reload both lists and rebuild the adapters, so the rows and header counts
 * follow the stored data. Row position i in each ListView maps to element i of the matching list
 * field. showPopupMenu, deleteAddressAndReload and renameAddress are public, unlike the loading
 * helpers.
 */
package vn.ixlavel.myassistant

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import vn.ixlavel.myassistant.data.repository.AddressRepository

class AddressManagerActivity : AppCompatActivity() {

    private lateinit var addressRepository: AddressRepository

    private lateinit var namedListView: ListView
    private lateinit var unnamedListView: ListView

    private lateinit var namedAdapter: ArrayAdapter<String?>
    private lateinit var unnamedAdapter: ArrayAdapter<String?>

    /**
     * Both lists are replaced by new ArrayList objects on every load, so any reference kept from
     * before a reload points at the old contents.
     */
    lateinit var namedAddresses: ArrayList<AddressInfo>
    lateinit var unnamedAddresses: ArrayList<AddressInfo>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_manager)
        window?.setBackgroundDrawableResource(R.drawable.dialog_background)

        addressRepository = AddressRepository.getInstance(applicationContext)

        namedListView = findViewById(R.id.lv_named_addresses)
        unnamedListView = findViewById(R.id.lv_unnamed_addresses)
        val btnClose = findViewById<Button>(R.id.btnClose)

        // Khởi tạo danh sách
        namedAddresses = ArrayList()
        // Empty lists are set first so the lateinit fields are initialized before the coroutine
        // finishes; reading them unassigned would throw UninitializedPropertyAccessException.
        unnamedAddresses = ArrayList()

        // Load dữ liệu từ DB và cập nhật UI
        lifecycleScope.launch {
            loadAddressData()
            updateListViews()
        }

        // Listener cho danh sách đã đặt tên
        namedListView.setOnItemClickListener(AddressItemClickListener(this, DEFAULT_VALUE))

        // Listener cho danh sách chưa đặt tên
        unnamedListView.setOnItemClickListener(AddressItemClickListener(this, 1))

        btnClose.setOnClickListener(ActionClickListener(this, DEFAULT_VALUE))

        val intent = getIntent()
        // The NAME and LOCATION extras are only logged and do not affect the lists.
        if (intent.hasExtra("NAME")) {
            val name = intent.getStringExtra("NAME")
            val location = intent.getStringExtra("LOCATION")
            Log.d("MapsParser", "name: $name, location: $location")
        }
    } // end of onCreate function

    private suspend fun loadAddressData() {
        namedAddresses = ArrayList(addressRepository.getNamed())
        unnamedAddresses = ArrayList(addressRepository.getUnnamed())
    }

    /**
     * Fresh adapters are built on each call rather than updating the old ones; a named entry with
     * name "Home" and address "12 Le Loi" shows as "Home: 12 Le Loi", while unnamed rows show only
     * the address.
     */
    private fun updateListViews() {
        namedAdapter = ArrayAdapter<String?>(
            this, R.layout.address_list_item,
            namedAddresses.map { "${it.name}: ${it.address}" }
        )

        unnamedAdapter = ArrayAdapter<String?>(
            this, R.layout.address_list_item,
            unnamedAddresses.map { it.address }
        )

        namedListView.setAdapter(namedAdapter)
        unnamedListView.setAdapter(unnamedAdapter)

        (findViewById<TextView>(R.id.tvNamedList)).text =
            getString(R.string.named_address, namedAdapter.getCount().toString())
        (findViewById<TextView>(R.id.tvUnNamedList))
            .setText(getString(R.string.unnamed_address, unnamedAdapter.getCount().toString()))
    }

    /**
     * The position and the isNamed flag go to the menu handler, which therefore knows the row and
     * which list it belongs to.
     */
    fun showPopupMenu(anchorView: View, position: Int, isNamed: Boolean) {
        val popupMenu = PopupMenu(this, anchorView)
        popupMenu.menuInflater.inflate(R.menu.address_popup_menu, popupMenu.getMenu())

        popupMenu.setOnMenuItemClickListener(
            AddressMenuHandler(
                this, position,
                isNamed
            )
        )
        popupMenu.show()
    }

    /**
     * Both lists are reloaded after a delete because the removed entry may come from either list.
     */
    suspend fun deleteAddressAndReload(info: AddressInfo) {
        addressRepository.deleteAddress(info.id)
        loadAddressData()
        updateListViews()
    }

    // Logic đổi tên địa chỉ
    suspend fun renameAddress(
        newName: String,
        oldName: Ref.ObjectRef<String?>, address: AddressInfo, fromNamedList: Boolean, position: Int
    ) {
        // Keeping your own name in another case is allowed: old "Home" with new "home" passes, but
        // "Work" already used elsewhere is rejected.
        val nameTaken = addressRepository.nameExists(newName)
        val isNameDuplicated = nameTaken && !newName.equals(oldName.element, ignoreCase = true)

        if (newName.isEmpty() || isNameDuplicated) {
            Toast.makeText(
                this,
                getString(R.string.toast_name_exists_or_empty),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The passed object is changed in place before it is written back with updateAddress.
        address.name = newName
        addressRepository.updateAddress(address)

        if (!fromNamedList) {
            unnamedAddresses.removeAt(position)
        }

        loadAddressData()
        updateListViews()
    }

    companion object {
        const val DEFAULT_VALUE: Int = 0
    }
}
