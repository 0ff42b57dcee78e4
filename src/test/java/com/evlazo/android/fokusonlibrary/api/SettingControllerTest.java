package com.evlazo.android.fokusonlibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSetting;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ContentServer;

/**
 * The single setting row as the screens use it (SettingController, ApplicationController,
 * WidgetPortalController), and the server property sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingControllerTest {

    private static final String PORTAL_URL = "http://portal.invalid/index.html";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void pointAtPortal() {
        System.setProperty("fokuson.portal.url", PORTAL_URL);
    }

    @AfterClass
    public static void forgetPortal() {
        System.clearProperty("fokuson.portal.url");
    }

    @Test
    public void firstStartCreatesSettingRowThatIsReadUpdatedAndObserved() {
        SettingController controller = SettingController.getInstance(mApp);
        Setting setting = controller.getSetting();
        assertTrue(setting.getId() > 0);
        assertTrue(setting.isFirstRun());
        assertEquals(PORTAL_URL, WidgetPortalController.getInstance(mApp).getPortalWidgetUrl());

        List<Setting> told = new ArrayList<>();
        controller.registerSettingListener(told::add);
        setting.setDrmCasUrl("https://licence.invalid/wv");
        setting.setChromecastId("CC1D");
        controller.update(setting);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        controller.unRegisterSettingListener();

        assertEquals("CC1D", told.get(told.size() - 1).getChromecastId());
        assertEquals("https://licence.invalid/wv", controller.getSetting().getDrmCasUrl());
        FoMediaPlayerProperties properties = ApplicationController.getInstance(mApp).getFoMediaPlayerProperties();
        assertEquals("https://licence.invalid/wv", properties.getDrmCasUrl());
        assertEquals("CC1D", properties.getChromecastApplicationId());
    }

    @Test
    public void missingSettingRowReadsAsDefaultsWithoutFailing() {
        mApp.getContentResolver().delete(ContentProviderContractSetting.CONTENT_URI, null, null);
        SettingController controller = SettingController.getInstance(mApp);

        Setting setting = controller.getSetting();
        assertNotNull(setting);
        assertEquals(0, setting.getId());
        controller.update(setting);
        assertEquals("", WidgetPortalController.getInstance(mApp).getPortalWidgetUrl());
    }

    @Test
    public void parentalLockPropertyIsSyncedFromTheServerAndCached() throws Exception {
        File served = mFolder.newFolder("properties");
        Files.write(new File(served, "properties.json").toPath(),
                "{\"properties\":{\"customer.can.overwrite.parental.lock\":\"true\"}}".getBytes(StandardCharsets.UTF_8));
        ContentServer server = new ContentServer(served);
        System.setProperty("fokuson.property.url", server.url() + "/properties.json");
        try {
            SettingController controller = SettingController.getInstance(mApp);
            List<Boolean> told = new ArrayList<>();
            controller.registerOnAgeRatingListener(told::add);

            // nothing cached yet: false now, the server's true once it answered
            assertEquals(false, controller.loadCanOverwriteParentalLocks());
            for (int i = 0; i < 100 && told.size() < 2; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            controller.unRegisterOnAgeRatingListener();
            assertEquals(List.of(false, true), told);
            assertEquals(List.of("/properties.json"), server.requests);
            assertEquals(true, controller.loadCanOverwriteParentalLocks());
        } finally {
            System.clearProperty("fokuson.property.url");
            server.stop();
        }
    }
}
