/*
 * Tests LocationMapActivity under Robolectric with Geocoder replaced by the AddressBook shadow;
 * each test sets the shadow's answers through its companion fields, and setUp resets them. The
 * tests cover the dialog shown while location is off, the map setup, lookups on a tap and on a
 * marker click, a failed lookup, and a restored pick that must win over a slower lookup for the
 * current fix. They also cover the extras that submit returns and the fields restored from launch
 * extras. AddOutletActivityTest also calls allowLocation.
 */
package com.pelrorio.superapp.activities.add_outlet

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.pelrorio.superapp.R
import com.pelrorio.superapp.idleUntil
import java.io.IOException
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.isA
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Grants the location permissions and turns location on or off. */
fun allowLocation(enabled: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // The state is kept on the LocationManager shadow, so calling this again with enabled true,
    // then sending a providers-changed broadcast, is how a test turns location back on.
    shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(enabled)
}

/**
 * Answers reverse geocoding with [byPoint]'s entry for the point or else [found], or fails with
 * [failure]; the [slow] point answers after [SLOW_MS].
 * Robolectric's own Geocoder shadow keeps its answers per instance, and the screen makes a new
 * Geocoder for each lookup.
 */
@Implements(Geocoder::class)
class AddressBook {
    companion object {
        /**
         * Volatile makes the values the test writes visible to a lookup that runs on any other
         * thread.
         */
        @Volatile
        var found: List<Address> = emptyList()
        @Volatile
        var failure: IOException? = null
        @Volatile
        var byPoint: Map<LatLng, List<Address>> = emptyMap()
        @Volatile
        var slow: LatLng? = null
        /**
         * The delay the slow point adds; a test that sleeps three times this long knows the slow
         * lookup has finished.
         */
        const val SLOW_MS = 300L

        /**
         * JvmStatic makes this a static method, matching Geocoder.isPresent, and here it always
         * reports true.
         */
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        val point = LatLng(latitude, longitude)
        // The delay comes before the answer, so a slow point waits first and then still returns
        // its own entry.
        if (point == slow) Thread.sleep(SLOW_MS)
        // A set failure is thrown for every point. Otherwise the point's own byPoint entry wins
        // over found, cut to maxResults. For example, with byPoint empty, the tap at 12.5, 77.5
        // gets found's single address.
        return failure?.let { throw it } ?: (byPoint[point] ?: found).take(maxResults)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddressBook::class])
class LocationMapActivityTest {

    private fun address(line: String) = listOf(Address(Locale.US).apply { setAddressLine(0, line) })

    private fun open(intent: Intent? = null): LocationMapActivity =
        Robolectric.buildActivity(LocationMapActivity::class.java, intent).setup().get()

    @Before
    fun setUp() {
        AddressBook.found = emptyList()
        AddressBook.failure = null
        AddressBook.byPoint = emptyMap()
        AddressBook.slow = null
        // Each test starts from empty answers, no failure and no slow point, so nothing carries
        // over between tests; the factory gets its deep-stub mock before any map is touched.
        BitmapDescriptorFactory.zza(mock(zze::class.java, RETURNS_DEEP_STUBS))
    }

    @Test
    fun locationOffShowsTheGpsDialogUntilItIsOn() {
        allowLocation(enabled = false)
        val activity = open()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.gps_needed), dialog.findViewById<TextView>(R.id.tv_Message)!!.text.toString())

        dialog.findViewById<View>(R.id.btnOpenSettings)!!.performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        allowLocation()
        // The dialog is checked only after the providers-changed broadcast is sent and the main
        // looper has idled to deliver it.
        activity.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theMapPlacesMarkersAndLooksUpTheTappedAddress() {
        allowLocation()
        val activity = open()
        // With deep stubs, uiSettings and addMarker return mocks, so the verifications below can
        // reach them.
        val map = mock(GoogleMap::class.java, RETURNS_DEEP_STUBS)
        activity.onMapReady(map)

        // The default marker, then the one placeMarker adds with its own icon.
        verify(map, times(2)).addMarker(any())
        verify(map).isMyLocationEnabled = true
        verify(map.uiSettings).isZoomControlsEnabled = true
        verify(map.uiSettings).isMyLocationButtonEnabled = true
        verify(map).setOnMarkerClickListener(isA(LocationMarkerListener::class.java))
        val taps = ArgumentCaptor.forClass(GoogleMap.OnMapClickListener::class.java)
        verify(map).setOnMapClickListener(taps.capture())
        val b = activity.binding
        // onMapReady starts a lookup that the progress circle shows; waiting for the circle to
        // hide lets the tap below start from a finished state.
        idleUntil { b.progressCircular.visibility == View.GONE }

        AddressBook.found = address("1 Harbour Road")
        // The tapped point becomes selectedLatLng, and its address fills the text field and opens
        // the bottom sheet.
        taps.value.onMapClick(LatLng(12.5, 77.5))
        idleUntil { b.progressCircular.visibility == View.GONE }
        assertEquals(LatLng(12.5, 77.5), activity.selectedLatLng)
        assertEquals("1 Harbour Road", b.textLocationAddress.text.toString())
        assertEquals(View.VISIBLE, b.bottomSheetLL.visibility)
        assertEquals(View.GONE, b.progressCircular.visibility)

        // A marker click selects that marker's position and leaves the map its default behaviour.
        val marker = mock(Marker::class.java)
        `when`(marker.position).thenReturn(LatLng(1.0, 2.0))
        assertFalse(LocationMarkerListener(activity).onMarkerClick(marker))
        assertEquals(LatLng(1.0, 2.0), activity.selectedLatLng)

        // No address found: its message, and both fields cleared.
        AddressBook.found = emptyList()
        // The name is filled before the tap only so that its clearing can be seen.
        b.textLocationName.setText("Corner Shop")
        taps.value.onMapClick(LatLng(0.5, 0.5))
        idleUntil { b.progressCircular.visibility == View.GONE }
        assertEquals(activity.getString(R.string.location_address_error), ShadowToast.getTextOfLatestToast())
        assertEquals("", b.textLocationName.text.toString())
        assertEquals("", b.textLocationAddress.text.toString())
    }

    @Test
    fun aFailedAddressLookupShowsItsMessageAndHidesTheProgress() {
        allowLocation()
        // The failure is set before the screen opens, so the lookup that onMapReady starts throws
        // at once.
        AddressBook.failure = IOException("offline")
        val activity = open()
        activity.onMapReady(mock(GoogleMap::class.java, RETURNS_DEEP_STUBS))
        idleUntil { activity.binding.progressCircular.visibility == View.GONE }
        assertEquals(activity.getString(R.string.location_address_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRestoredPickKeepsItsAddressWhenTheFixAnswersLater() {
        allowLocation()
        val fix = LatLng(-34.0, 151.0)
        val pick = LatLng(19.06, 72.83)
        // The fix and the pick each have their own address, and the fix's lookup is slowed; a late
        // answer for the fix, if it were applied, would replace the pick's address.
        AddressBook.byPoint = mapOf(fix to address("Marine Drive, Mumbai 400020"),
            pick to address("Hill Road, Bandra West, Mumbai 400050"))
        AddressBook.slow = fix
        val activity = open(Intent().putExtra("latlng", pick))
        activity.onMapReady(mock(GoogleMap::class.java, RETURNS_DEEP_STUBS))
        val b = activity.binding
        idleUntil { b.progressCircular.visibility == View.GONE }
        // Past the time the fix's answer would take, had its lookup been left to run.
        Thread.sleep(3 * AddressBook.SLOW_MS)
        ShadowLooper.idleMainLooper()
        assertEquals("Hill Road, Bandra West, Mumbai 400050", b.textLocationAddress.text.toString())
        assertEquals(View.GONE, b.progressCircular.visibility)
        // Submitting shows that the pick's address is also what goes back in map_location_address.
        b.btnSubmit.performClick()
        assertEquals("Hill Road, Bandra West, Mumbai 400050",
            shadowOf(activity).resultIntent.extras!!.getString("map_location_address"))
    }

    @Test
    fun submitReturnsTheAddressJoinedFromShopAndLandmark() {
        allowLocation()
        val activity = open()
        val b = activity.binding
        b.textLocationName.setText("Corner Shop")
        b.textLocationAddress.setText("Main St")
        // Each triple is shop, landmark and the expected full address. Blank parts are dropped
        // after trimming, and the rest is joined with a comma and a space: shop first, then the
        // street, then the landmark. For example, a single-space shop with Park gives Main St,
        // Park.
        for ((shop, landmark, complete) in listOf(
            Triple("12", "Park", "12, Main St, Park"),
            Triple("12", "", "12, Main St"),
            Triple(" ", "Park", "Main St, Park"),
            Triple(" ", " ", "Main St"),
        )) {
            b.editShopName.setText(shop)
            b.editLandmarkName.setText(landmark)
            b.btnSubmit.performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            val extras = shadowOf(activity).resultIntent.extras!!
            assertEquals(complete, extras.getString("map_location_address_complete"))
            assertEquals("Main St", extras.getString("map_location_address"))
            // The shop and landmark extras hold the field text as typed, so the single-space rows
            // come back as one space.
            assertEquals(shop, extras.getString("map_location_shop"))
            assertEquals(landmark, extras.getString("map_location_landmark"))
            assertEquals("Corner Shop", extras.getString("map_location_name"))
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchExtrasRestoreTheFields() {
        allowLocation()
        // Each text extra carries stray spaces to show that restored fields are trimmed; latlng
        // restores selectedLatLng.
        val activity = open(Intent().putExtra("map_location_name", " Corner Shop ")
            .putExtra("map_location_address", "Main St ").putExtra("map_location_shop", " 12")
            .putExtra("map_location_landmark", "Park ").putExtra("latlng", LatLng(3.0, 4.0)))
        val b = activity.binding
        assertEquals(listOf("Corner Shop", "Main St", "12", "Park"), listOf(b.textLocationName, b.textLocationAddress,
            b.editShopName, b.editLandmarkName).map { it.text.toString() })
        assertEquals(LatLng(3.0, 4.0), activity.selectedLatLng)
    }
}
