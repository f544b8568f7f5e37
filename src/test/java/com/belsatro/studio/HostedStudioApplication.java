/*
 * Clears the per-process state an earlier test's Application left behind, puts Play services and
 * the Play Store into the shadow package manager, creates every manifest content provider in init
 * order, and only then runs the program's own onCreate. The order is needed: the reset comes
 * before anything can read the singletons, the packages exist before any provider starts and may
 * look for them, and every provider exists before super.onCreate runs. The registration handler is
 * made with the Application and kept in a public field, so tests can read the topic subscriptions
 * it records.
 */
package com.belsatro.studio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Messenger;

import com.android.vending.AppUpdateService;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The program's Application as the phone starts it, in a new process each time: Robolectric makes a
 * new Application for every test in one JVM, so the process-wide singletons the program sets up
 * once per process (and the stand-ins' in-memory stores) are cleared first. Then, as the phone
 * does before Application.onCreate, the manifest's content providers (Firebase's and androidx
 * startup's initializers among them) are created; Robolectric would create them only when first
 * asked for. The phone has Google Play services and the Play Store (see {@link #installPlayServices}).
 * Named in robolectric.properties.
 */
public class HostedStudioApplication extends BelsatroStudioApplication {

    /**
     * Each row is a class name and one of its static fields, and onCreate sets every one of these
     * fields to null, so no object from an earlier test's Application is reused through them. A
     * class or field that cannot be found stops startup with IllegalStateException, so a renamed
     * field fails loudly instead of leaking state between tests.
     */
    private static final String[][] PROCESS_STATE = {
            {"com.belsatro.sdk.service.settings.BelsatroSettings", "instance"},
            {"com.belsatro.sdk.service.BelsatroWorkService", "instance"},
            {"com.belsatro.sdk.service.web.ok.OkWeb", "instance"},
            {"com.belsatro.sdk.db.realm.BelsatroRealm", "instance"},
            {"com.belsatro.sdk.service.image.BelsatroImageService", "instance"},
            {"com.belsatro.sdk.service.vote.BelsatroVoteService", "instance"},
            {"com.belsatro.sdk.util.text.BelsatroFontUtil", "instance"},
            {"com.belsatro.studio.database.FirebaseDatabaseHelper", "instance"},
            {"com.google.android.play.core.appupdate.zzb", "zza"},
            {"com.google.firebase.messaging.FirebaseMessaging", "store"},
    };

    /** Play services' registration service, as the library binds it. */
    public final PlayServicesRegistration registration = new PlayServicesRegistration();

    @Override
    public void onCreate() {
        try {
            // set(null, null) is enough because every named field is static; setAccessible lifts
            // the access check for fields that are not public.
            for (String[] state : PROCESS_STATE) {
                java.lang.reflect.Field field = Class.forName(state[0]).getDeclaredField(state[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            // These two classes keep their instances in a static INSTANCES map. The map is emptied
            // rather than nulled, so the class keeps its map object and only the cached instances
            // are dropped.
            for (String store : new String[]{"io.realm.Realm", "com.google.firebase.database.FirebaseDatabase"}) {
                java.lang.reflect.Field field = Class.forName(store).getDeclaredField("INSTANCES");
                field.setAccessible(true);
                ((java.util.Map<?, ?>) field.get(null)).clear();
            }
            // Drops every FirebaseApp, so the Firebase providers created below make theirs anew
            // against this Application.
            com.google.firebase.FirebaseApp.clearInstancesForTest();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Installed before the providers are created, so any provider that queries Play services
        // while it starts finds the packages.
        installPlayServices();
        try {
            // GET_PROVIDERS fills providers from the manifest. GET_META_DATA also loads each
            // provider's meta-data, which initializers such as androidx startup's read from the
            // ProviderInfo they are given.
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            // The highest initOrder comes first, as on the platform: with initOrders 100 and 0,
            // the 100 provider is created first. Providers with equal values keep manifest order,
            // because Arrays.sort on objects is stable.
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo provider : providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(provider.name);
                // create(provider) attaches the ProviderInfo, so each provider gets its own
                // authority and meta-data, and its onCreate runs now instead of at the first
                // query.
                Robolectric.buildContentProvider(cls).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Runs last, so the program's setup finds fresh singletons, both Play packages and every
        // provider already created.
        super.onCreate();
    }

    /**
     * Google Play services and the Play Store as the phone has them: enabled system apps of a
     * current version (newer than any library asks for), signed with the Google key that the served
     * library's own signature check compares against (read from the library). The code of Play
     * services that the maps library loads from its package, its registration service (which it
     * serves holding the permission that messaging asks of it) and the Play Store's update service
     * that the app-update library binds to stand in the test tree
     * (com.google.android.gms.maps.internal.CreatorImpl, {@link PlayServicesRegistration},
     * com.android.vending.AppUpdateService).
     */
    private void installPlayServices() {
        Signature google;
        try {
            // Takes element 0 of the static array zzm.zza and hands the byte[] that zzj.zzf
            // returns for it to Signature. The signature therefore comes from the library at run
            // time and is not copied in. Any missing class or member stops startup with
            // IllegalStateException.
            java.lang.reflect.Field keys = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
            keys.setAccessible(true);
            Object key = ((Object[]) keys.get(null))[0];
            java.lang.reflect.Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
            bytes.setAccessible(true);
            google = new Signature((byte[]) bytes.invoke(key));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Both packages get the same signature, version and FLAG_SYSTEM, so a check that wants a
        // Google-signed system app passes for either one.
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 244_000_000;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            // Only the Play services package is listed as holding SEND as granted.
            if (name.equals("com.google.android.gms")) {
                info.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
                info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
            }
            shadowOf(getPackageManager()).installPackage(info);
        }
        // A bind to an Intent with this action and this package is answered with the
        // AppUpdateService object itself as the binder; no service lifecycle runs.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.play.core.install.BIND_UPDATE_SERVICE").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", AppUpdateService.class.getName()), new AppUpdateService());
        // The Messenger wraps the one registration handler, so messages sent to the bound binder
        // reach its handleMessage. Because the same object stays in the field, tests can read its
        // subscriptions.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", PlayServicesRegistration.class.getName()),
                new Messenger(registration).getBinder());
    }
}
