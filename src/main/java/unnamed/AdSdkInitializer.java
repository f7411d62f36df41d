/*
 * Initializes whichever ad SDK adapters are packaged with the app. init stores the context and
 * posts one task to the main looper. That task creates each InitAdapter implementation by
 * reflection and calls its init with the stored context. Because the work runs in a later
 * main-thread message, init returns before any adapter runs, and a call made from another thread
 * still initializes the adapters on the main thread. The instance from getInstance and the static
 * handler are shared across the process.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralredex.ads.adapter.InitAdapter;

public class AdSdkInitializer {
    /**
     * Replaced on every init call; its only job is to carry the posted load task to the main
     * looper.
     */
    private static Handler handler = null;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AdSdkInitializer instance = null;
    /**
     * Set by init and read only when the posted task runs, so a second init call made before that
     * task runs changes the context the first task passes to the adapters.
     */
    private Context context;


    public static AdSdkInitializer getInstance(){
        if(instance == null){
            instance = new AdSdkInitializer();
        }
        return instance;
    }

    /**
     * Each adapter runs in its own try block, in this fixed order. A missing class, a missing
     * no-arg constructor, an exception from init or a linkage error (an adapter whose ad SDK is
     * missing) only logs, and the next adapter is still tried.
     */
    private void loadAdapters(Context context){
        Logger.debug("AdSdkInitializer", "load default init adapters: DU ....");
        try{
            // Class.forName throws ClassNotFoundException when this adapter isn't packaged, so the
            // "loaded!" log below appears only for classes that exist.
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.DUInitAdapter");
            Logger.debug("AdSdkInitializer", "DUInitAdapter loaded!");
            // The cast to InitAdapter throws ClassCastException if the class doesn't implement it,
            // and that is caught like any other failure.
            if(adapterClass != null){
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            // Reached only when the adapter's init returned without throwing.
            Logger.debug("AdSdkInitializer", "DuAdSdk init success.");
        }
        catch(Exception | LinkageError e){
            Logger.error("AdSdkInitializer", "Failed to init DuAdSdk.");
        }
        try {
            // The loop-free layout means that adding an adapter takes a copy of this block with
            // its own class name and log text.
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.BatInitAdapter");
            Logger.debug("AdSdkInitializer", "BatInitAdapter loaded!");
            if (adapterClass != null) {
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            Logger.debug("AdSdkInitializer", "BatAdSdk init success.");
        }
        catch (Exception | LinkageError e) {
            Logger.error("AdSdkInitializer", "Failed to init BatAdSdk.");
        }
        try {
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.BatChargeLockInitAdapter");
            Logger.debug("AdSdkInitializer", "BatCLInitAdapter loaded!");
            if (adapterClass != null) {
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            Logger.debug("AdSdkInitializer", "BatCLSdk init success.");
        }
        catch (Exception | LinkageError e) {
            Logger.error("AdSdkInitializer", "Failed to init BatCLSdk.");
        }
        try {
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.AltaInitAdapter");
            Logger.debug("AdSdkInitializer", "AltaInitAdapter loaded!");
            if (adapterClass != null) {
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            Logger.debug("AdSdkInitializer", "AltaMob Sdk init success.");
        }
        catch (Exception | LinkageError e) {
            Logger.error("AdSdkInitializer", "Failed to init AltaMob Sdk.");
        }
        try {
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.MobVInitAdapter");
            Logger.debug("AdSdkInitializer", "MobVInitAdapter loaded!");
            if (adapterClass != null) {
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            Logger.debug("AdSdkInitializer", "MobV Sdk init success.");
        }
        catch (Exception | LinkageError e) {
            Logger.error("AdSdkInitializer", "Failed to init MobV Sdk.");
        }
        try {
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.MobVChargeLockInitAdapter");
            Logger.debug("AdSdkInitializer", "MobVCLInitAdapter loaded!");
            if (adapterClass != null) {
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            Logger.debug("AdSdkInitializer", "MobVCL init success.");
        }
        catch (Exception | LinkageError e) {
            Logger.error("AdSdkInitializer", "Failed to init MobVCL.");
        }
        try {
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.KoaInitAdapter");
            Logger.debug("AdSdkInitializer", "KoaInitAdapter loaded!");
            if (adapterClass != null) {
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            Logger.debug("AdSdkInitializer", "KoaSdk init success.");
        }
        catch (Exception | LinkageError e) {
            Logger.error("AdSdkInitializer", "Failed to init KoaSdk.");
        }
        try {
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.TurInitAdapter");
            Logger.debug("AdSdkInitializer", "TurInitAdapter loaded!");
            if (adapterClass != null) {
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            Logger.debug("AdSdkInitializer", "Turbo init success.");
        }
        catch (Exception | LinkageError e) {
            Logger.error("AdSdkInitializer", "Failed to init Turbo.");
        }
        try {
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.BMobInitAdapter");
            Logger.debug("AdSdkInitializer", "BMobInitAdapter loaded!");
            if (adapterClass != null) {
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            Logger.debug("AdSdkInitializer", "BMob init success.");
        }
        catch (Exception | LinkageError e) {
            Logger.error("AdSdkInitializer", "Failed to init BMob.");
        }
        try {
            // Last adapter tried. Nothing but the logs records which adapters succeeded, so
            // callers can't query the outcome.
            Class<?> adapterClass = Class.forName("com.ralredex.ads.adapter.init.BMobMediaViewInitAdapter");
            Logger.debug("AdSdkInitializer", "BMobMediaViewInitAdapter loaded!");
            if (adapterClass != null) {
                ((InitAdapter) adapterClass.getConstructor().newInstance()).init(context);
            }
            Logger.debug("AdSdkInitializer", "BMobMediaViewInitAdapter init success.");
        }
        catch (Exception | LinkageError e) {
            Logger.error("AdSdkInitializer", "Failed to init BMobMediaViewInitAdapter.");
        }
    }

    /**
     * Runs no adapters itself; even on the main thread they run only after the current message
     * finishes. Each call posts another load, so every adapter's init runs again.
     */
    public void init(Context context){
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run(){
                // Uses the context field as it is when the task runs, not as it was when the task
                // was posted.
                AdSdkInitializer.this.loadAdapters(AdSdkInitializer.this.context);
            }
        });
    }
}
