/*
 * Checks the device facts the SDK gathers and two UI helpers. An interstitial ad request must
 * carry the placement, Android ID, IMEI, advertising ID, a user agent and the screen size as query
 * parameters. Resource lookups by name must reject unknown names, and ProgressBarHelper must let a
 * spinner keep a set progress.
 */
package com.pelnotra.yomobads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;

import com.pelnotra.yomobads.ad.AdRequest;
import com.pelnotra.yomobads.interstitial.InterstitialAdManager;
import com.pelnotra.yomobads.util.DeviceInfo;
import com.pelnotra.yomobads.util.ProgressBarHelper;
import com.pelnotra.yomobads.util.ResourceHelper;

import org.junit.Test;

import java.util.Map;

public class DeviceFactsTest extends AdTestSupport {

    @Test
    public void adRequestCarriesTheDeviceFacts() throws Exception {
        // Sets the IMEI for slot 0 on the shadow telephony service; the request must carry it back
        // unchanged.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "356938035643809");
        // The advertising ID is filled in asynchronously, so the load waits for it; loading
        // earlier could send it empty.
        waitFor(() -> !DeviceInfo.getAdvertisingId().isEmpty());

        InterstitialAdManager.getInstance().load(new AdRequest("interstitial"));
        waitFor(() -> !server.requestsTo("/ad").isEmpty());
        // The first /ad request, parsed from its query string into a name-to-value map.
        Map<String, String> request = server.requestsTo("/ad").get(0);
        assertEquals("interstitial", request.get("placement_id"));
        assertEquals(ANDROID_ID, request.get("android_id"));
        assertEquals("356938035643809", request.get("imei"));
        assertEquals(DeviceInfo.getAdvertisingId(), request.get("advertising_id"));
        assertFalse(request.get("user_agent").isEmpty());
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        assertEquals(String.valueOf(metrics.widthPixels), request.get("screen_width"));
        assertEquals(String.valueOf(metrics.heightPixels), request.get("screen_height"));
    }

    @Test
    public void unknownResourceNamesAreNotFound() {
        View layout = ResourceHelper.inflateLayout("pelnotra_interstitial");
        assertNotNull(ResourceHelper.findViewByName(layout, "pelnotra_ad_close"));
        // An unknown view name throws, while an unknown layout name gives null.
        assertThrows(Resources.NotFoundException.class, () -> ResourceHelper.findViewByName(layout, "no_such_view"));
        assertNull(ResourceHelper.inflateLayout("no_such_layout"));
    }

    @Test
    public void disableIndeterminateLetsASpinnerHoldProgress() {
        ProgressBar spinner = new ProgressBar(game.get());
        // A new spinner starts indeterminate; after the helper, setIndeterminate(false) must let
        // it hold 40 of 100.
        ProgressBarHelper.disableIndeterminate(spinner);
        spinner.setIndeterminate(false);
        spinner.setMax(100);
        spinner.setProgress(40);
        assertEquals(40, spinner.getProgress());
    }
}
