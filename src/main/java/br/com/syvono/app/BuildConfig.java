package br.com.syvono.app;

/**
 * Constantes do build do app.
 *
 * <p>BUILD_TYPE=release, DEBUG=false.</p>
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.syvono.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "2.1.0";

    // Configuração do Firebase.
    public static final String FB_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
    public static final String FB_SENDER_ID = "YOUR_FIREBASE_SENDER_ID";
    public static final String FB_APP_ID = "YOUR_FIREBASE_APP_ID";
    public static final String FB_API_KEY = "YOUR_FIREBASE_API_KEY";
}
