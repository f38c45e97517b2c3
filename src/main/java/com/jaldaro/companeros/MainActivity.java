/*
 * Builds the whole settings screen in code as one scrolling column and stores every choice in the
 * private preferences file "portal" under the keys pet0 to pet2, size, adventures and
 * notificationAsked. Start requests go through startCompanions, which checks the overlay
 * permission, requires at least one selected pet and may ask for notification permission once,
 * then launchService starts PetService in the foreground with a START intent. Later changes reach
 * a running service as NEXT, SCENE, PAUSE or REFRESH intents. refreshState reads the static
 * PetService.running and PetService.paused flags to show or hide buttons. It runs in onCreate and
 * onResume, and again after short delays so the service has time to update those flags.
 */
package com.jaldaro.companeros;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

public final class MainActivity extends Activity {
    /**
     * Primary buttons use the accent colour as fill and the background colour as text; the status
     * line also uses the accent colour.
     */
    static final int accentColor = Color.rgb(197, 242, 71);
    static final int backgroundColor = Color.rgb(8, 26, 33);
    static final int mutedTextColor = Color.rgb(173, 198, 205);

    /**
     * These views are assigned in onCreate and are later shown, hidden or disabled by
     * refreshState.
     */
    TextView statusText;
    Button overlayButton;
    Button troubleshootButton;
    Button startButton;
    Button pauseButton;
    SharedPreferences prefs;
    /**
     * A value of -1 means no scene is waiting. playScene stores a scene here when the service is
     * not running, and launchService sends it with the START intent and then clears it.
     */
    int pendingScene = -1;
    int pendingVariant = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("portal", MODE_PRIVATE);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(backgroundColor);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(22), dpToPx(16), dpToPx(22), dpToPx(24));
        scrollView.addView(root);
        // Pads the scroll view by the system bar and cutout insets so content never sits under
        // them. The insets are returned unconsumed.
        scrollView.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom, left, right;
            // API 30 and later read the typed Insets; older versions fall back to the
            // system-window inset getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                top = bars.top;
                bottom = bars.bottom;
                left = bars.left;
                right = bars.right;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
            }
            view.setPadding(left, top, right, bottom);
            return insets;
        });

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.portal_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // -1 is MATCH_PARENT, so the logo spans the full width at a fixed height of 82 dp.
        root.addView(logo, new LinearLayout.LayoutParams(-1, dpToPx(82)));

        root.addView(createText("Tus compañeros del Faro · 0.7", 26, Color.WHITE));
        root.addView(createText("Tomás Ruiz, Bruno y Gael caminan, saludan y trepan por los bordes de tu pantalla, mientras usas otras aplicaciones.", 16, mutedTextColor));

        LinearLayout previewRow = new LinearLayout(this);
        previewRow.setGravity(Gravity.CENTER);
        // The two arrays are parallel: index i links a display name, an asset file name and the
        // preference key "pet"+i.
        String[] petNames = {"Tomás Ruiz", "Bruno", "Gael"};
        String[] assetNames = {"tomas", "oskar", "dario"};
        for (int i = 0; i < 3; i++) {
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            ImageView preview = new ImageView(this);
            preview.setAdjustViewBounds(true);
            // The sheet is decoded at half size (inSampleSize 2), and the 192×192 square at
            // (0,192) of that half-size bitmap is cropped. That square is the 384×384 region at
            // (0,384) of the full image.
            try (InputStream input = getAssets().open(assetNames[i] + ".png")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                Bitmap source = BitmapFactory.decodeStream(input, null, options);
                preview.setImageBitmap(Bitmap.createBitmap(source, 0, 192, 192, 192));
                // The decoded sheet is freed once the cropped preview has been made from it.
                source.recycle();
            } catch (Exception ignored) {
            }
            item.addView(preview, new LinearLayout.LayoutParams(dpToPx(94), dpToPx(94)));
            CheckBox select = new CheckBox(this);
            select.setText(petNames[i]);
            select.setTextSize(12);
            select.setTextColor(Color.WHITE);
            // The default is true, so all three pets start selected before the user changes
            // anything.
            select.setChecked(prefs.getBoolean("pet" + i, true));
            final int petIndex = i;
            // Saves the choice first, then asks a running service to reload; refreshPets does
            // nothing while the service is stopped.
            select.setOnCheckedChangeListener((button, checked) -> {
                prefs.edit().putBoolean("pet" + petIndex, checked).apply();
                refreshPets();
            });
            item.addView(select);
            // Width 0 with weight 1 splits the row into three equal columns; -2 is WRAP_CONTENT
            // height.
            previewRow.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(previewRow);

        root.addView(createText("Tamaño de los personajes", 16, Color.WHITE));
        Spinner sizeSelector = new Spinner(this);
        sizeSelector.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] {"Pequeño", "Normal", "Grande"}));
        // Positions 0 to 2 map to small, normal and large; 1 (normal) is the default.
        sizeSelector.setSelection(prefs.getInt("size", 1));
        sizeSelector.setPadding(dpToPx(8), dpToPx(5), dpToPx(8), dpToPx(5));
        sizeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner reports the restored selection once on layout. Comparing with the stored
                // value stops that first callback from rewriting the preference or refreshing. For
                // example, with 2 stored, setSelection(2) fires position 2, which matches, so
                // nothing happens.
                if (position != prefs.getInt("size", 1)) {
                    prefs.edit().putInt("size", position).apply();
                    refreshPets();
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        root.addView(sizeSelector, new LinearLayout.LayoutParams(-1, dpToPx(48)));

        CheckBox adventureSwitch = new CheckBox(this);
        adventureSwitch.setText("Aventuras automáticas");
        adventureSwitch.setTextColor(Color.WHITE);
        adventureSwitch.setChecked(prefs.getBoolean("adventures", true));
        // This only saves the flag; no intent is sent to the service here.
        adventureSwitch.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean("adventures", checked).apply());
        root.addView(adventureSwitch);

        Button skipAdventure = createButton("Ver próxima aventura", false);
        skipAdventure.setOnClickListener(view -> {
            // NEXT is sent with plain startService and only while the service is running;
            // otherwise the user is told to start first.
            if (PetService.running) {
                startService(new Intent(this, PetService.class).setAction(PetService.NEXT));
            } else {
                Toast.makeText(this, "Inicia los compañeros primero.", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(skipAdventure);

        String[] sceneNames = {
                "Guagua: vuelta completa",
                "Guagua: salto desde el techo",
                "Cruzar el techo con las manos",
                "Descubrir al extraterrestre",
                "Visita del chupacabras",
                "Visita del alado"
        };
        // Parallel to sceneNames. Both bus entries use scene 3, told apart by variants 0 and 1; -1
        // means no variant.
        int[] sceneIds = {3, 3, 5, 4, 6, 7};
        int[] sceneVariants = {0, 1, -1, -1, -1, -1};
        for (int i = 0; i < sceneNames.length; i++) {
            // Copied into final locals so each button's lambda captures its own scene and variant.
            final int sceneId = sceneIds[i];
            final int variant = sceneVariants[i];
            Button sceneButton = createButton(sceneNames[i], false);
            sceneButton.setOnClickListener(view -> playScene(sceneId, variant));
            root.addView(sceneButton);
        }

        root.addView(createText("Elige una escena para verla ahora. Las cámaras revelan al visitante invisible y el equipo reacciona. Las aventuras nuevas aparecen primero automáticamente. Arrastrar un personaje interrumpe la escena.", 14, mutedTextColor));

        // Left empty here; refreshState fills it at the end of onCreate.
        statusText = createText("", 15, accentColor);
        root.addView(statusText);

        overlayButton = createButton("1 · Activar permiso de los muñequitos", true);
        overlayButton.setOnClickListener(view -> showOverlayPermissionDialog());
        root.addView(overlayButton);

        troubleshootButton = createButton("¿Android no me deja activar el permiso?", false);
        troubleshootButton.setOnClickListener(view -> showRestrictedSettingsDialog());
        root.addView(troubleshootButton);

        startButton = createButton("Iniciar compañeros", true);
        startButton.setOnClickListener(view -> startCompanions());
        root.addView(startButton);

        pauseButton = createButton("Pausar / continuar", false);
        pauseButton.setOnClickListener(view -> {
            if (PetService.running) {
                startService(new Intent(this, PetService.class).setAction(PetService.PAUSE));
                // The 200 ms delay lets the service flip its paused flag before the status text is
                // read again.
                new Handler(getMainLooper()).postDelayed(this::refreshState, 200);
            }
        });
        root.addView(pauseButton);

        Button stopButton = createButton("Detener y quitar de la pantalla", false);
        stopButton.setOnClickListener(view -> {
            // Stops the service whether or not it is running, then refreshes after the same 200 ms
            // delay.
            stopService(new Intent(this, PetService.class));
            new Handler(getMainLooper()).postDelayed(this::refreshState, 200);
        });
        root.addView(stopButton);

        root.addView(createText("Arrástralos para levantarlos y suéltalos para verlos caer. Tócalos cuando estén en el suelo para saludar. La notificación también permite pausar o detener.", 14, mutedTextColor));
        root.addView(createText("Android puede ocultarlos en pantallas protegidas. Se esconden al bloquear el teléfono y no arrancan solos al encenderlo. No leen mensajes, fotos ni el contenido de otras aplicaciones.", 13, mutedTextColor));
        root.addView(createText("Versión de prueba 0.7 · Android 8 o posterior", 12,
                mutedTextColor));
        setContentView(scrollView);
        refreshState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 7 is the request code used for the notification request in startCompanions. The service
        // starts whether the permission was granted or denied.
        if (requestCode == 7) {
            launchService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the return from the settings screens, where the overlay permission may have
        // changed.
        refreshState();
    }

    /**
     * Checks run in order: overlay permission, at least one pet, then an optional notification
     * prompt. Each failed check returns before launchService.
     */
    void startCompanions() {
        if (!Settings.canDrawOverlays(this)) {
            showOverlayPermissionDialog();
            return;
        }
        boolean selected = false;
        for (int i = 0; i < 3; i++) {
            // ORs the three pet flags with a default of true, so start is blocked only when all
            // three were explicitly unchecked.
            selected |= prefs.getBoolean("pet" + i, true);
        }
        if (!selected) {
            Toast.makeText(this, "Selecciona al menos un personaje.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The explanation appears only on API 33 and later, only while the permission is missing,
        // and only once. Both dialog buttons set notificationAsked, so later starts go straight to
        // launchService even if the permission was denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && !prefs.getBoolean("notificationAsked", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("Controles a mano")
                    .setMessage("La notificación te permite pausar o quitar los personajes mientras usas otra aplicación.")
                    .setPositiveButton("Continuar", (dialog, which) -> {
                        prefs.edit().putBoolean("notificationAsked", true).apply();
                        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 7);
                    })
                    .setNegativeButton("Ahora no", (dialog, which) -> {
                        prefs.edit().putBoolean("notificationAsked", true).apply();
                        launchService();
                    })
                    .show();
            return;
        }
        launchService();
    }

    /**
     * Primary buttons get the accent fill and dark text; secondary ones get a dark teal fill and
     * white text. All are full width, 52 dp tall, with 7 dp vertical margins.
     */
    Button createButton(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(primary ? backgroundColor : Color.WHITE);
        button.setTextSize(16);
        button.setMinHeight(dpToPx(50));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? accentColor : Color.rgb(28, 53, 62));
        background.setCornerRadius(dpToPx(12));
        button.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(52));
        params.setMargins(0, dpToPx(7), 0, dpToPx(7));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Scales by screen density and rounds to the nearest pixel. At density 2.75, 22 dp gives 60.5,
     * which rounds to 61 px.
     */
    int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Scene extras are attached only when a scene is pending. The pending values are cleared only
     * after startForegroundService returns. If it throws, they stay set, the next start still
     * carries the scene, and a dialog explains the failure.
     */
    void launchService() {
        try {
            Intent serviceIntent = new Intent(this, PetService.class)
                    .setAction(PetService.START);
            if (pendingScene >= 0) {
                serviceIntent.putExtra("scene", pendingScene)
                        .putExtra("variant", pendingVariant);
            }
            startForegroundService(serviceIntent);
            pendingVariant = -1;
            pendingScene = -1;
            Toast.makeText(this, "Compañeros iniciados. Puedes ir a tu pantalla de inicio.",
                    Toast.LENGTH_LONG).show();
            // The longer 400 ms delay gives a newly started service time to set its running flag.
            new Handler(getMainLooper()).postDelayed(this::refreshState, 400);
        } catch (RuntimeException blocked) {
            new AlertDialog.Builder(this)
                    .setMessage("Android no permitió iniciar los personajes. Vuelve a abrir la aplicación y verifica el permiso para aparecer encima.")
                    .setPositiveButton("Aceptar", null)
                    .show();
        }
    }

    /**
     * Stops the service before leaving for settings. It first tries the settings screen for this
     * package. If that cannot be opened, it tries the general settings screen, and if that fails
     * too it shows a toast with the path.
     */
    void openSettings(String action) {
        stopService(new Intent(this, PetService.class));
        try {
            startActivity(new Intent(action, Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException alsoIgnored) {
                Toast.makeText(this, "Abre Ajustes → Aplicaciones → Compañeros del Faro.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * If the service is running, the scene is sent straight to it. Otherwise it is saved as
     * pending and goes through the normal start checks, so it plays once launchService succeeds.
     */
    void playScene(int sceneId, int variant) {
        if (PetService.running) {
            startService(new Intent(this, PetService.class).setAction(PetService.SCENE)
                    .putExtra("scene", sceneId)
                    .putExtra("variant", variant));
            Toast.makeText(this, "Escena iniciada. Puedes ir a tu pantalla de inicio.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        pendingScene = sceneId;
        pendingVariant = variant;
        startCompanions();
    }

    void refreshState() {
        // Returns early if the views have not been built yet.
        if (statusText == null) {
            return;
        }
        boolean permitted = Settings.canDrawOverlays(this);
        // Without the overlay permission only the permission and help buttons show; with it only
        // the start button shows. Pause is enabled just while the service runs.
        overlayButton.setVisibility(permitted ? View.GONE : View.VISIBLE);
        troubleshootButton.setVisibility(permitted ? View.GONE : View.VISIBLE);
        startButton.setVisibility(permitted ? View.VISIBLE : View.GONE);
        pauseButton.setEnabled(PetService.running);
        // Picks one of three messages: permission missing, service running (paused or active), or
        // ready to start.
        statusText.setText(!permitted
                ? "Paso 1 de 2 · Activa el permiso. Te llevamos a los ajustes de Android."
                : PetService.running
                        ? (PetService.paused ? "Compañeros en pausa" : "Compañeros activos")
                        : "✓ Permiso listo · Paso 2 de 2: pulsa Iniciar compañeros.");
    }

    /**
     * Sends REFRESH only to a running service, then rereads its state after 200 ms.
     */
    void refreshPets() {
        if (PetService.running) {
            startService(new Intent(this, PetService.class).setAction(PetService.REFRESH));
            new Handler(getMainLooper()).postDelayed(this::refreshState, 200);
        }
    }

    /**
     * Offers the overlay permission screen, the help dialog for blocked settings, or a plain
     * dismiss.
     */
    void showOverlayPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Activa los muñequitos")
                .setMessage("1. Pulsa Abrir ajustes.\n2. Si aparece una lista, elige Compañeros del Faro.\n3. Activa Permitir mostrar sobre otras aplicaciones.\n4. Regresa aquí y pulsa Iniciar compañeros.\n\nEste permiso solo permite dibujar los personajes encima de otras apps. No da acceso a tus mensajes ni a tus fotos.")
                .setPositiveButton("Abrir ajustes", (dialog, which) -> openSettings(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
                .setNeutralButton("No puedo activarlo",
                        (dialog, which) -> showRestrictedSettingsDialog())
                .setNegativeButton("Ahora no", null)
                .show();
    }

    /**
     * The positive button opens this app's details screen through openSettings, which also stops
     * the service.
     */
    void showRestrictedSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Si aparece Configuración restringida")
                .setMessage("Solo si Android muestra ese aviso y confías en esta aplicación descargada del Faro:\n\n1. Pulsa Información de la app.\n2. En el menú ⋮ busca Permitir configuración restringida, si está disponible.\n3. Sigue las indicaciones de Android y regresa.\n4. Pulsa Activar permiso de los muñequitos.\n\nLos nombres pueden variar según el celular. Si no aparece esa opción, conserva el mensaje y contacta al Faro. No desactives Play Protect. Un bloqueo durante la instalación es distinto y requiere revisar su aviso exacto.")
                .setPositiveButton("Información de la app", (dialog, which) -> openSettings(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS))
                .setNegativeButton("Volver", null)
                .show();
    }

    /**
     * Adds 9 dp of padding above and below the text and none at the sides, so stacked texts stay
     * evenly spaced.
     */
    TextView createText(String value, int size, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setPadding(0, dpToPx(9), 0, dpToPx(9));
        return text;
    }
}
