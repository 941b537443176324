/*
 * Drives ProfileForm through Screen's helpers: the form is built and filled on the EDT, ENTER is
 * pressed twice from the test thread, and after each press the stored Profile and the shown form
 * are checked. The @After shows the station's own form again and logs out, so later tests find the
 * usual screens.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Display;
import com.selnoto.TestSupport;
import com.selnoto.touchscreen.Profile;

import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.one.ui.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The profile screen of a new station: the host URL, store id and association code typed in are
 * sent as they are; a wrong code is refused and the screen stays, the right one associates the
 * station (terminal 901) and the splash screen follows while the store loads.
 */
public class ProfileFormTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    @After
    public void backToTheStation() throws Exception {
        edt(() -> {
            FormManager.getForm().show();
            return true;
        });
        logOut();
    }

    @Test
    public void wrongCodeRefusedRightCodeAssociates() throws Exception {
        // The host URL is the one kept under profiles > Selnoto > URL in the test profile.
        String url = (String)((Map)((Map)TestSupport.profile("").getMap().get("profiles")).get("Selnoto")).get("URL");
        ProfileForm form = edt(() -> new ProfileForm(TestSupport.app()));
        // The fields are kept in an array so the EDT lambda can hand them back; they are the first
        // three inputs in tree order, taken as URL, store id and code.
        SelnotoInput[] fields = new SelnotoInput[3];
        edt(() -> {
            form.show();
            fields[0] = within(form, SelnotoInput.class, f -> true);
            fields[1] = within(form, SelnotoInput.class, f -> f != fields[0]);
            fields[2] = within(form, SelnotoInput.class, f -> f != fields[0] && f != fields[1]);
            fields[0].setText(url);
            fields[1].setText(TestSupport.STORE_ID);
            fields[2].setText("135790");
            return true;
        });
        await(() -> Display.getInstance().getCurrent() == form);
        // Waiting until the press is done means the refused association has returned before the
        // profile is read.
        await(press("ENTER")::isDone);
        assertNull(Profile.getInstance().get("TERMINAL_ID"));
        assertTrue(Display.getInstance().getCurrent() == form);

        edt(() -> {
            fields[2].setText(TestSupport.ASSOCIATION_CODE);
            return true;
        });
        press("ENTER");
        await(() -> Display.getInstance().getCurrent() instanceof SplashForm);
        assertEquals("901", Profile.getInstance().get("TERMINAL_ID"));
        assertNull(Profile.getInstance().get("ASSOCIATION_CODE"));
    }
}
