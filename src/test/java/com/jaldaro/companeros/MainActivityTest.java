/*
 * Drives MainActivity through AppHost's launched screen and checks each control: the texts and
 * previews it builds, the overlay-permission help and its settings fallbacks, the preferences
 * written by the checkboxes and size spinner, and the intents sent to PetService. Start passes
 * through gates in a fixed order: overlay permission, at least one companion, then a notification
 * prompt shown once. A scene picked before permission is held in pendingScene and goes with the
 * next START. No service is delivered here, so a running service is faked by setting
 * PetService.running.
 */
package com.jaldaro.companeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHost {
    @Test
    public void screenOpensWithLogoPreviewsAndControls() {
        // Every label the screen must show, looked up by exact text anywhere under the decor view,
        // including the ready-permission status line.
        String[] texts = {"Tus compañeros del Faro · 0.7", "Tomás Ruiz", "Bruno", "Gael",
                "Tamaño de los personajes", "Aventuras automáticas", "Ver próxima aventura",
                "Guagua: vuelta completa", "Guagua: salto desde el techo",
                "Cruzar el techo con las manos", "Descubrir al extraterrestre",
                "Visita del chupacabras", "Visita del alado",
                "✓ Permiso listo · Paso 2 de 2: pulsa Iniciar compañeros.",
                "Iniciar compañeros", "Pausar / continuar", "Detener y quitar de la pantalla"};
        for (String text : texts) assertNotNull(text, find(text));
        assertTrue(((CheckBox) find("Gael")).isChecked());
        // The title's parent is the main column, where child 0 is the logo image and child 5 the
        // size spinner, so these indexes follow the layout order.
        ViewGroup column = (ViewGroup) find("Tus compañeros del Faro · 0.7").getParent();
        assertNotNull(((ImageView) column.getChildAt(0)).getDrawable());
        // Each companion checkbox sits in a cell under a shared row, and child 0 of each of the
        // three cells is a preview image 192 px wide.
        ViewGroup previews = (ViewGroup) find("Bruno").getParent().getParent();
        for (int i = 0; i < 3; i++) {
            ImageView preview = (ImageView) ((ViewGroup) previews.getChildAt(i)).getChildAt(0);
            assertEquals(192, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        }
        assertEquals(1, ((Spinner) column.getChildAt(5)).getSelectedItemPosition());
        // With the overlay permission granted by AppHost, the permission button is hidden, and
        // pause stays disabled until the service runs.
        assertEquals(View.GONE, activity.overlayButton.getVisibility());
        assertFalse(activity.pauseButton.isEnabled());
    }

    @Test
    public void permissionHelpStopsThePetsAndOpensThisAppsSettings() {
        // A lost permission shows only after onResume reads it again. The dialog's positive button
        // stops PetService before opening this package's overlay-permission page.
        ShadowSettings.setCanDrawOverlays(false);
        activity.onResume();
        assertEquals(View.VISIBLE, activity.overlayButton.getVisibility());
        activity.overlayButton.performClick();
        assertEquals("Activa los muñequitos", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PetService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.jaldaro.companeros", settings.getDataString());

        // The neutral button opens a second help dialog, whose positive button opens the
        // app-details page instead.
        activity.overlayButton.performClick();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Si aparece Configuración restringida", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jaldaro.companeros", settings.getDataString());
    }

    @Test
    public void settingsFallBackToGeneralSettingsThenToAToast() {
        // With activity checking on and nothing resolving, openSettings starts nothing and falls
        // back to a toast; once a general Settings activity resolves, that one is opened instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.openSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Abre Ajustes → Aplicaciones → Compañeros del Faro.",
                ShadowToast.getTextOfLatestToast());

        ResolveInfo general = new ResolveInfo();
        general.activityInfo = new ActivityInfo();
        general.activityInfo.packageName = "com.android.settings";
        general.activityInfo.name = "Settings";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), general);
        activity.openSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void chosenCompanionsAndSizeAreStoredAndRefreshRunningPets() {
        // The same column reached from the checkbox, three levels up, with the spinner as child 5.
        // Unchecking Bruno writes pet1, so the prefs keys use zero-based companion indexes.
        Spinner size = (Spinner) ((ViewGroup) find("Bruno").getParent().getParent().getParent())
                .getChildAt(5);
        ((CheckBox) find("Bruno")).setChecked(false);
        size.setSelection(2);
        idle();
        assertFalse(activity.prefs.getBoolean("pet1", true));
        assertEquals(2, activity.prefs.getInt("size", 1));
        // While the service is not running, changes are only stored and nothing is sent.
        assertNull(sent());

        // Once running, each change also sends REFRESH so the live pets take up the new choice or
        // size.
        PetService.running = true;
        ((CheckBox) find("Bruno")).setChecked(true);
        assertTrue(activity.prefs.getBoolean("pet1", false));
        assertEquals(PetService.REFRESH, sent().getAction());
        size.setSelection(0);
        idle();
        assertEquals(0, activity.prefs.getInt("size", 1));
        assertEquals(PetService.REFRESH, sent().getAction());
    }

    @Test
    public void startAsksForTheOverlayPermissionThenAPetThenNotificationsOnce() {
        ShadowSettings.setCanDrawOverlays(false);
        // A scene button without overlay permission opens the permission dialog and queues the
        // scene instead of sending it.
        find("Visita del alado").performClick();
        assertEquals("Activa los muñequitos", shadowOf(dialog()).getTitle());
        assertNull(sent());

        ShadowSettings.setCanDrawOverlays(true);
        for (String pet : new String[] {"Tomás Ruiz", "Bruno", "Gael"}) {
            ((CheckBox) find(pet)).setChecked(false);
        }
        // With every companion unchecked, start stops at a toast.
        activity.startButton.performClick();
        assertEquals("Selecciona al menos un personaje.", ShadowToast.getTextOfLatestToast());
        assertNull(sent());

        ((CheckBox) find("Gael")).setChecked(true);
        // With notifications denied, the first start shows the manual-controls prompt, and its
        // negative button still starts, carrying the queued scene and clearing pendingScene.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.startButton.performClick();
        assertEquals("Controles a mano", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent start = sent();
        assertEquals(PetService.START, start.getAction());
        // The scene chosen without permission was queued and goes with this START.
        assertEquals(7, start.getIntExtra("scene", -1));
        assertEquals(-1, activity.pendingScene);
        assertTrue(activity.prefs.getBoolean("notificationAsked", false));

        // notificationAsked is now set, so a second start shows no new dialog and sends START with
        // no scene extra.
        AlertDialog prompt = dialog();
        activity.startButton.performClick();
        assertEquals(prompt, dialog());
        start = sent();
        assertEquals(PetService.START, start.getAction());
        assertFalse(start.hasExtra("scene"));
    }

    @Test
    public void notificationPromptContinueRequestsThePermissionThenStarts() {
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.startButton.performClick();
        // The positive button requests POST_NOTIFICATIONS and sends nothing yet; START follows the
        // permission result even when it is denied.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(sent());
        activity.onRequestPermissionsResult(7,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
        assertEquals(PetService.START, sent().getAction());
    }

    @Test
    public void scenesNextPauseAndStopWhileRunning() {
        // Next needs a running service; without one, it only shows a toast.
        find("Ver próxima aventura").performClick();
        assertEquals("Inicia los compañeros primero.", ShadowToast.getTextOfLatestToast());
        assertNull(sent());

        // onResume reads PetService.running to enable pause and set the status text.
        PetService.running = true;
        activity.onResume();
        assertTrue(activity.pauseButton.isEnabled());
        assertEquals("Compañeros activos", activity.statusText.getText().toString());
        // The roof-jump button sends SCENE with scene 3 and variant 1.
        find("Guagua: salto desde el techo").performClick();
        Intent scene = sent();
        assertEquals(PetService.SCENE, scene.getAction());
        assertEquals(3, scene.getIntExtra("scene", -1));
        assertEquals(1, scene.getIntExtra("variant", -1));
        find("Ver próxima aventura").performClick();
        assertEquals(PetService.NEXT, sent().getAction());
        activity.pauseButton.performClick();
        assertEquals(PetService.PAUSE, sent().getAction());
        // Stop goes through stopService rather than an intent delivered to the service.
        find("Detener y quitar de la pantalla").performClick();
        idle();
        assertEquals(PetService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}
