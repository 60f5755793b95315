package com.cyrano;

import android.app.Application;

import com.cyrano.modules.bleprinter.BlePrinterPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Application, named in the manifest. It hands React Native the app's packages and keeps
 * one cached thread pool that the printer work runs on.
 */
public class MainApplication extends Application implements ReactApplication {

    private static MainApplication instance;

    private final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public List<ReactPackage> getPackages() {
            return Arrays.asList(new BlePrinterPackage());
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public ExecutorService getCachedThreadPool() {
        return cachedThreadPool;
    }
}
