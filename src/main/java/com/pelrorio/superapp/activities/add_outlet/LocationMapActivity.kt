/*
 * Lets the user pick a point on a Google map and returns it as an activity result, together with a
 * looked-up address and typed shop and landmark text. onCreate wires the views and may prefill
 * them from the intent extras, then asks for location permission. Once permission is granted and
 * location is on, the map loads and onMapReady drops a marker, which starts a reverse-geocode that
 * fills the address field. While resumed, a broadcast receiver watches location providers and
 * shows or dismisses a shared GPS dialog, reloading the map when location comes back on. The
 * submit button packs the fields under the same keys that restoreState reads.
 */
package com.pelrorio.superapp.activities.add_outlet

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.pelrorio.superapp.R
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.pelrorio.superapp.base.BaseActivity
import com.pelrorio.superapp.databinding.ActivityLocationMapBinding
import com.pelrorio.superapp.databinding.PopupDialogBinding
import com.pelrorio.superapp.utils.AppLogger
import com.pelrorio.superapp.utils.AppUtils
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onMapReady can run more than once, since getMapAsync is called both after the permission grant
 * and from every refreshLocationState that finds location on.
 */
class LocationMapActivity : BaseActivity(), OnMapReadyCallback {

    lateinit var binding: ActivityLocationMapBinding
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Set from the intent extras in restoreState and by each map tap. onMapReady re-places the
     * marker here, and submit returns it, still null when neither happened.
     */
    var selectedLatLng: LatLng? = null
    /**
     * Assigned in onMapReady before any call to placeMarker, which dereferences it with !!.
     */
    private var googleMap: com.google.android.gms.maps.GoogleMap? = null
    private var locationManager: LocationManager? = null

    /**
     * Copies of the prefilled values, read only in restoreState to fill the views.
     */
    private var locationName: String? = ""
    private var shopName: String? = ""
    private var landmarkName: String? = ""
    private var locationAddress: String? = ""

    /**
     * One dialog shared by two methods: showGpsDialog gives it its content, and
     * refreshLocationState shows or dismisses it as location is toggled.
     */
    private lateinit var dialog: Dialog
    /**
     * Created in setupViews, registered in onResume and unregistered in onPause, so it reacts only
     * while the activity is in the foreground.
     */
    lateinit var receiver: BroadcastReceiver
    /** Runs the address lookups; cancelled when the activity is destroyed. */
    private val lookupScope = MainScope()
    /** The latest address lookup; a new one cancels it, so the last one started has the last word. */
    private var lookupJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_location_map)
        setupViews()

        // Must follow setupViews, because the permission callback uses mapFragment and the dialog,
        // both created there.
        requestLocationPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops a pending lookup, so it no longer writes to the views.
        lookupScope.cancel()
    }

    override fun onPause() {
        super.onPause()

        /*        unregister receiver*/
        unregisterReceiver(receiver)
    }

    /**
     * Returning from the location settings screen lands here, so turning location on there
     * dismisses the dialog and reloads the map.
     */
    override fun onResume() {
        super.onResume()

        /*        check gps is enable or not*/
        refreshLocationState(this)

        /*        status receiver to check status*/
        val intentFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        /*        register receiver*/
        registerReceiver(receiver, intentFilter)
    }


    private fun requestLocationPermission() {
        // Both fine and coarse location must be granted to load the map; if either is refused,
        // handlePermissionDenied runs instead, and a null report does nothing.
        Dexter.withContext(this)
                .withPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .withListener(object : MultiplePermissionsListener {

                    /* after click of grant button in dialog */
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report != null) {
                            if (report.areAllPermissionsGranted()) {
                                AppLogger.log("LOCATION", "PERMISSION GRANTED")
                                /*                            check of location is enable or not*/
                                if (AppUtils.isLocationEnabled(this@LocationMapActivity)) {
                                    AppLogger.log("LOCATION", "ENABLED")
                                    /*                                ask map to load in layout*/
                                    mapFragment.getMapAsync(this@LocationMapActivity)
                                } else {
                                    AppLogger.log("LOCATION", "DISABLED")
                                    // The map is not requested on this path; it loads later from
                                    // refreshLocationState, once the receiver or onResume sees
                                    // location turned on.
                                    showGpsDialog()
                                }
                            } else {
                                AppLogger.log("LOCATION", "PERMISSION NOT GRANTED")
                                handlePermissionDenied()
                            }
                        }
                    }

                    /* permission is deny*/
                    override fun onPermissionRationaleShouldBeShown(
                        permissions: MutableList<PermissionRequest>?,
                        token: PermissionToken?
                    ) {
                        // Continues straight to the system prompt without showing any rationale of
                        // its own.
                        token?.continuePermissionRequest()
                    }
                }).check()
    }

    /**
     * Exceptions from loading the map or from toggling the dialog are only printed, never
     * rethrown.
     */
    private fun refreshLocationState(context: Context) {
        /*        check for location is enable or not*/
        if (AppUtils.isLocationEnabled(context)) {
            /*            if location is enable*/
            try {
                /*                ask map to load in layout*/
                mapFragment.getMapAsync(this)
                // Dismissing a dialog that is not showing does nothing, so this runs on every
                // check that finds location on.
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the spinner first. Every path hides it again except a lookup that a newer one cancels,
     * which leaves the spinner to that newer lookup.
     */
    private fun reverseGeocode(latLng: LatLng) {
        /*      show progress*/
        showProgress()

        /*        get address */
        val geocoder =
            Geocoder(this, Locale.getDefault())

        /*        check geocoder service is available*/
        if (Geocoder.isPresent()) {
            // Only one result is requested, off the main thread; an empty or null result, or a
            // failed lookup, clears both text fields through showAddressError, otherwise the first
            // address line is shown.
            lookupJob?.cancel()
            lookupJob = lookupScope.launch {
                val addresses = try {
                    withContext(Dispatchers.IO) {
                        geocoder.getFromLocation(
                            latLng.latitude,
                            latLng.longitude,
                            1
                        )
                    }
                } catch (e: IOException) {
                    // Only IOException is caught; the CancellationException of a superseded job
                    // passes through, so that job never touches the views.
                    null
                }
                if (addresses.isNullOrEmpty()) {
                    showAddressError()
                } else {
                    // Only the address field is set here; the location name keeps whatever it
                    // held.
                    binding.textLocationAddress.setText(addresses[0].getAddressLine(0))
                    hideProgress()
                }
            }
        } else {
            Toast.makeText(
                this, getString(R.string.geocoder_service_missing), Toast.LENGTH_SHORT
            ).show()
            hideProgress()
        }
    }

    private fun setupViews() {
        // The cast expects R.id.map in the layout to hold a SupportMapFragment, which must exist
        // before the permission callback calls getMapAsync.
        mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        binding.btnCloseBottomSheet.setOnClickListener {
            setBottomSheetVisible(false)
        }

        /*        initialize gps popup*/
        dialog = Dialog(this@LocationMapActivity)

        /*        initialize receiver*/
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The filter already limits delivery to PROVIDERS_CHANGED_ACTION; this check also
                // guards against the null intent and context that the signature allows.
                if (intent != null && intent.action.contains(LocationManager.PROVIDERS_CHANGED_ACTION) && context != null)
                    refreshLocationState(context)
            }
        }

        /*        check textview text length to change bg*/
        binding.textLocationAddress.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(char: CharSequence?, start: Int, before: Int, count: Int) {
                // Only the button background follows whether the address is empty; the submit
                // listener below runs either way.
                if (char!!.isEmpty()) {
                    binding.btnSubmit.background =
                        androidx.core.content.ContextCompat.getDrawable(
                            this@LocationMapActivity,
                            R.drawable.button_inactive
                        )
                } else {
                    binding.btnSubmit.background =
                        androidx.core.content.ContextCompat.getDrawable(
                            this@LocationMapActivity,
                            R.drawable.button_active
                        )
                }
            }

        })


        // addressComplete joins shop, address and landmark. Each of shop and landmark is
        // blank-checked after trimming but appended untrimmed. Example: shop "12", address "Main
        // St" and landmark "Park" give "12, Main St, Park". With a blank shop the result is "Main
        // St, Park", and with both blank it is just "Main St".
        binding.btnSubmit.setOnClickListener {
            AppUtils.hideKeyboard(it)

            val data = Intent()
            val bundle = Bundle().apply {

                /*Location Name*/
                val locationName: String = binding.textLocationName.text.toString()

                /*Address Complete*/
                val tempAddr: String = binding.textLocationAddress.text.toString()
                val tempShop: String = binding.editShopName.text.toString()
                var addr: String = "";
                if (!(TextUtils.isEmpty(tempShop.trim()))) {
                    addr = binding.editShopName.text.toString() + ", " + tempAddr
                }
                val tempLandmark = binding.editLandmarkName.text.toString()
                if (!(TextUtils.isEmpty(tempLandmark.trim())))
                    addr = (if (TextUtils.isEmpty(addr)) tempAddr + ", " + binding.editLandmarkName.text.toString() else addr + ", " + binding.editLandmarkName.text.toString())
                val addressComplete = if (TextUtils.isEmpty(addr)) tempAddr else addr

                /*Address*/
                val address: String = tempAddr

                /*landMark*/
                val landMark: String = binding.editLandmarkName.text.toString()

                /*shop no*/
                val shopNo: String = binding.editShopName.text.toString()

                putString("map_location_name", locationName)
                putString("map_location_address_complete", addressComplete)
                putString("map_location_address", address)
                putString("map_location_landmark", landMark)
                putString("map_location_shop", shopNo)
                // selectedLatLng is still null here if the user never tapped the map and none came
                // in the extras; the key is then stored with a null value.
                putParcelable("latlng", selectedLatLng)
            }
            data.putExtras(bundle)
            // The bundle keys match those restoreState reads, so passing this result back in as
            // extras prefills the screen.
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        val bundle  = intent.extras
        if(bundle !=null)
            // Runs after the views exist and before the map loads, so onMapReady finds
            // selectedLatLng already set.
            restoreState(bundle)

        // Read only by onMapReady, for the last known GPS fix.
        locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }


    /*    show error when no address found*/
    private fun showAddressError() {
        // Clears the location name as well as the address, and the now-empty address turns the
        // submit background inactive through the text watcher.
        Toast.makeText(
            this, getString(R.string.location_address_error), Toast.LENGTH_SHORT
        ).show()
        AppLogger.log("LOCATION_ADDRESS", "No Address")
        binding.textLocationName.setText("");
        binding.textLocationAddress.setText("");
        hideProgress()
    }

    /*    restore data if exists*/
    private fun restoreState(bundle: Bundle) {
        val latLng = bundle.getParcelable<LatLng>("latlng")
        val locationName = bundle.getString("map_location_name")
        val locationAddress = bundle.getString("map_location_address")
        val locationAddressComplete = bundle.getString("map_location_address_complete")
        val shopName = bundle.getString("map_location_shop")
        val landmarkName = bundle.getString("map_location_landmark")


        this.locationName = locationName
        this.shopName = shopName
        this.landmarkName = landmarkName
        this.locationAddress = locationAddress
        this.selectedLatLng = latLng

        // Empty or null values leave the view as laid out; all others are trimmed before display.
        if (!(TextUtils.isEmpty(this.locationName)))
            binding.textLocationName.setText(this.locationName!!.trim())
        if (!(TextUtils.isEmpty(this.shopName)))
            binding.editShopName.setText(this.shopName!!.trim())
        if (!(TextUtils.isEmpty(this.landmarkName)))
            binding.editLandmarkName.setText(this.landmarkName!!.trim())
        if (!(TextUtils.isEmpty(this.locationAddress)))
            binding.textLocationAddress.setText(this.locationAddress!!.trim())
    }

    private fun setBottomSheetVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden sheet takes no space; a map tap reopens it.
        binding.bottomSheetLL.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * getLastKnownLocation needs location permission, and throws without it, as when the map
     * loads while the permission prompt is still open; it returns null when there is no fix from
     * the "gps" provider. In both cases the fixed coordinate is used.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(map: com.google.android.gms.maps.GoogleMap) {
        showMapReadySnackbar()

        // Fallback position used when there is no fix.
        var latLng = LatLng(-34.0, 151.0)
        val location: Location? = try {
            locationManager?.getLastKnownLocation("gps")
        } catch (e: SecurityException) {
            null
        }
        if (location!=null)
        {
            latLng = LatLng(location.latitude,location.longitude)
        }

        this.googleMap = map


        // add default marker to map
        var markerOptions = MarkerOptions()
        markerOptions.position(latLng)
        markerOptions.title("")
        // This plain marker does not stay: placeMarker clears the map right away before adding its
        // own marker.
        map.addMarker(markerOptions)
        // Starts a lookup for the fallback or fix point. When selectedLatLng is set, the next call
        // cancels that lookup, so the address shown is for the restored point. The lookup's
        // result, or its failure, overwrites any restored address text.
        placeMarker(latLng)
        if (selectedLatLng != null) {
            placeMarker(selectedLatLng!!)
        }

        //check permission
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            requestLocationPermission()
            return
        }

        map.isMyLocationEnabled = true
        map.uiSettings.isZoomControlsEnabled = true
        map.uiSettings.isCompassEnabled = true
        map.uiSettings.isMyLocationButtonEnabled = true
        map.uiSettings.isMapToolbarEnabled = true

        // add new marker on the tap
        map.setOnMapClickListener(object : com.google.android.gms.maps.GoogleMap.OnMapClickListener {
            override fun onMapClick(latlng: LatLng) {
                // Stored before the lookup, so submit returns the tapped point even if the address
                // lookup fails.
                selectedLatLng = latlng
                Toast.makeText(
                    this@LocationMapActivity,
                    "latlng:" + latlng.latitude + "," + latlng.longitude,
                    Toast.LENGTH_SHORT
                ).show()

                placeMarker(latlng)

                if (binding.bottomSheetLL.visibility == View.GONE) {
                    setBottomSheetVisible(true)
                }
            }
        })
    }

    private fun placeMarker(latlng: LatLng) {
        // Clearing removes every marker, so only one marker shows at a time.
        googleMap?.clear()

        // add new marker on the tap
        val markerOptions = MarkerOptions()
        markerOptions.position(latlng)
        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_new_marker))
        // The marker click listener is set again on every placement.
        googleMap!!.setOnMarkerClickListener(LocationMarkerListener(this))
        googleMap!!.addMarker(markerOptions).showInfoWindow()

        // Each placement starts a new lookup, which cancels the previous one.
        reverseGeocode(latlng)
    }

    private fun showMapReadySnackbar() {
        val snackbar =
            com.google.android.material.snackbar.Snackbar.make(binding.btnSubmit, getString(R.string.map_ready), com.google.android.material.snackbar.Snackbar.LENGTH_SHORT);
        snackbar.show()
    }

    /**
     * The spinner ends VISIBLE in every case; if it is already visible, it is first set GONE and
     * then shown again.
     */
    private fun showProgress() {

        if (binding.progressCircular.visibility == View.VISIBLE)
            binding.progressCircular.visibility = View.GONE
        binding.progressCircular.visibility = View.VISIBLE
    }


    private fun hideProgress() {
        if (binding.progressCircular.visibility == View.VISIBLE)
            binding.progressCircular.visibility = View.GONE
    }



    fun showGpsDialog() {
        // Android requires requestWindowFeature to come before any setContentView on the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // This content is replaced a few lines below by the bound layout's root, whose views
        // receive the message and the click listener.
        dialog.setContentView(R.layout.popup_dialog)
        // The dialog cannot be cancelled, so it stays until refreshLocationState dismisses it once
        // location is on.
        dialog.setCancelable(false)

        val binder: PopupDialogBinding = DataBindingUtil.inflate(
            LayoutInflater.from(this), R.layout.popup_dialog,
            null, false
        )
        dialog.setContentView(binder.root)
        binder.tvMessage.setText(getString(R.string.gps_needed))
        binder.btnOpenSettings.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the system location settings; coming back runs onResume, which checks
                // location again.
                startActivityForResult(
                    Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    ), 789
                )
            }
        })
        try {
            dialog.show()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }



}
