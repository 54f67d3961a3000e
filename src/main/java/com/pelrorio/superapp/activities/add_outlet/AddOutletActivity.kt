/*
 * Lets the user pick an outlet's location on a map, edit its name and address, and then open the
 * static QR screen. Tapping the placeholder layout or the change button opens LocationMapActivity
 * with the current location fields. When it returns RESULT_OK, the returned extras overwrite those
 * fields and refill the form. The name field keeps mapLocationName in step as the user types, and
 * whether the address field is empty sets how the submit button looks. Submit opens
 * StoreQrCodeGenerate with the trimmed name, but only when the address is not blank.
 */
package com.pelrorio.superapp.activities.add_outlet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.google.android.gms.maps.model.LatLng
import com.pelrorio.superapp.R
import com.pelrorio.superapp.base.BaseActivity
import com.pelrorio.superapp.databinding.ActivityAddOutletBinding
import com.pelrorio.superapp.utils.AppConstants
import com.pelrorio.superapp.utils.AppUtils

class AddOutletActivity : BaseActivity() {
    lateinit var binding: ActivityAddOutletBinding
    /**
     * Stays null until the map screen returns a "latlng" parcelable. It is sent back to the map on
     * every launch so the map can start from the last pick.
     */
    private var selectedLatLng: LatLng? = null
    /**
     * Built lazily on the first getCachedView call and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * These five fields start as empty strings. restoreLocation can set them to null when the map
     * result lacks a key, and they are passed back unchanged on the next map launch.
     */
    private var mapLocationName: String? = ""
    private var mapLocationShop: String? = ""
    private var mapLocationLandmark: String? = ""
    private var mapLocationAddressComplete: String? = ""
    private var mapLocationAddress: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_add_outlet)

        setupViews()
    }

    private fun setupViews() {
        binding.includeToolbar.plusIv.visibility = View.INVISIBLE
        binding.includeToolbar.toolbarTitleTv.text = getString(R.string.add_outlet)

        binding.includeToolbar.backIv.setOnClickListener {
            finish()
        }

        binding.layout1.setOnClickListener {
            startLocationMap()
        }

        binding.changeLocation.setOnClickListener {
            startLocationMap()
        }

        binding.editLocationName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // Only non-empty text updates the name. If the user types "Ab" and then deletes
                // both letters, mapLocationName stays "A", because the final empty change is
                // skipped.
                if (charSequence!!.isNotEmpty()) {
                    setLocationName(charSequence.toString().trim())
                }

            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })

        binding.editLocationAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // The button's look follows the raw text only. Whitespace-only input shows the
                // active button, yet the click handler still rejects it because it checks the
                // trimmed text.
                if (charSequence!!.isEmpty()) {
                    binding.btnSubmit.setText(getString(R.string.submit))
                    binding.btnSubmit.setTextColor(resources.getColor(R.color.white50))
                    binding.btnSubmit.background = ContextCompat.getDrawable(
                            this@AddOutletActivity,
                            R.drawable.button_inactive
                    )
                } else {
                    binding.btnSubmit.setText(getString(R.string.generate_static_qr))
                    binding.btnSubmit.setTextColor(resources.getColor(R.color.white))
                    binding.btnSubmit.background = ContextCompat.getDrawable(
                            this@AddOutletActivity,
                            R.drawable.button_active
                    )
                }
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })

        binding.btnSubmit.setOnClickListener {
            // Reads the same address EditText that binding exposes, but through the id cache.
            val editTextAddress = getCachedView(R.id.editLocationAddress) as EditText
            val address = editTextAddress.text.toString()

            // An address of "   " trims to empty, so the user gets the locate-address message
            // instead of moving on.
            if (!TextUtils.isEmpty(address.trim())) {
                val bundle = Bundle()
                // Only the name is forwarded. The address, coordinates, shop and landmark are not
                // passed to the QR screen.
                bundle.putString("location_name", binding.editLocationName.text.toString().trim())
                startActivity(Intent(this, StoreQrCodeGenerate::class.java).putExtras(bundle))
            } else {
                AppUtils.showMessage(
                    this,
                    "",
                    getString(R.string.please_locate_store_address)
                )
            }
        }
    }

    /**
     * Passing true hides layout1, the tap target that opens the map, and shows layout2, where
     * changeLocation offers the way back to the map.
     */
    private fun toggleLayouts(show: Boolean) {
        if (show) {
            binding.layout1.visibility = View.GONE
            binding.layout2.visibility = View.VISIBLE
        } else {
            binding.layout1.visibility = View.VISIBLE
            binding.layout2.visibility = View.GONE
        }
    }

    private fun startLocationMap() {
        val bundle = Bundle()
        bundle.putString("map_location_name", mapLocationName)
        bundle.putString("map_location_address_complete", mapLocationAddressComplete)
        bundle.putString("map_location_address", mapLocationAddress)
        bundle.putString("map_location_landmark", mapLocationLandmark)
        bundle.putString("map_location_shop", mapLocationShop)
        bundle.putParcelable("latlng", selectedLatLng)

        // The result comes back through onActivityResult and is matched by LOCATION_REQUEST_CODE.
        startActivityForResult(
                Intent(applicationContext, LocationMapActivity::class.java).putExtras(bundle),
                AppConstants.LOCATION_REQUEST_CODE
        )
    }

    fun setLocationName(name: String) {
        mapLocationName = name
    }

    /**
     * Every field is overwritten, including with null when a key is missing, so earlier values do
     * not survive a result that omits them.
     */
    private fun restoreLocation(bundle: Bundle) {
        val latLng = bundle.getParcelable<LatLng>("latlng")
        val locationName = bundle.getString("map_location_name")
        val locationAddress = bundle.getString("map_location_address")
        val locationAddressComplete = bundle.getString("map_location_address_complete")
        val shop = bundle.getString("map_location_shop")
        val landmark = bundle.getString("map_location_landmark")

        mapLocationName = locationName
        mapLocationShop = shop
        mapLocationLandmark = landmark
        mapLocationAddress = locationAddress
        mapLocationAddressComplete = locationAddressComplete
        selectedLatLng = latLng

        // A non-empty name switches to layout2. setText fires the name watcher, which stores the
        // trimmed name back into mapLocationName.
        if (!TextUtils.isEmpty(locationName)) {
            toggleLayouts(show = true)
            binding.editLocationName.setText(locationName!!.trim())
        } else {
            toggleLayouts(show = false)
        }

        // Setting the text fires the address watcher, which turns the submit button active. A
        // blank complete address leaves whatever the user typed before.
        if (!TextUtils.isEmpty(locationAddressComplete)) {
            binding.editLocationAddress.setText(locationAddressComplete!!.trim())
        }
    }

    private fun handleLocationResult(extras: Bundle?) {
        if (extras != null) {
            restoreLocation(extras)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or other results are ignored, so the fields keep their earlier values.
        if (requestCode == AppConstants.LOCATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            handleLocationResult(data!!.extras)
        }
    }

    // Looks up a view by id once and keeps it for later calls
    override fun getCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!![resId]
        // A null lookup is stored as null, so the next call for that id runs findViewById again
        // rather than using a cached miss.
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }
}
