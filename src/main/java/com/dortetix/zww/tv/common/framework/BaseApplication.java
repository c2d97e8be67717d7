/*
 * Sets up process-wide state for the app. attachBaseContext installs MultiDex, then onCreate
 * publishes the application as both instance and context, plus a default User, through Companion
 * setters that each store into their own delegate. onCreate also stores a random UUID under
 * "install_info_guid" when none is saved yet, and loads the native library "megjb" when the
 * SDK_TYPE meta value equals a fixed string.
 */
package com.dortetix.zww.tv.common.framework;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.dortetix.zww.tv.common.delegate.Delegates;
import com.dortetix.zww.tv.common.delegate.PropertyDelegate;
import com.dortetix.zww.tv.models.User;
import com.dortetix.zww.tv.mitv.pjh.unit.Utility;
import com.dortetix.zww.tv.util.PrefsUtil;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Application入口
 */
public final class BaseApplication extends Application {
    public static final Companion Companion = new Companion();
    /**
     * Each delegate holds one Companion property, and the Companion passes it the matching
     * KProperty from properties, so a delegate and its index must stay paired.
     */
    private static final PropertyDelegate instanceDelegate = Delegates.INSTANCE.notNull();
    private static final PropertyDelegate contextDelegate = Delegates.INSTANCE.notNull();
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first loads this
     * class.
     */
    private static final Handler mainHandler = new Handler();
    private static boolean isStarted = true;
    private static final PropertyDelegate userDelegate = Delegates.INSTANCE.notNull();

    public static final PropertyDelegate getInstanceDelegate() {
        return instanceDelegate;
    }

    public static final PropertyDelegate getContextDelegate() {
        return contextDelegate;
    }

    public static final PropertyDelegate getUserDelegate() {
        return userDelegate;
    }

    @Override
    public void attachBaseContext(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "base");
        // Installs the extra dex files of the APK before any other setup in this class runs.
        MultiDex.install(context);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Companion.setInstance(this);
        Companion.setContext(this);
        // Starts with a default User built from fixed arguments, so the user slot is filled from
        // startup on.
        Companion.setUser(new User(null, 1, null));
        // A UUID is made on every launch but stored only while the saved value is empty, e.g. the
        // first launch saves it and each later launch keeps that first one.
        String uuid = UUID.randomUUID().toString();
        // 如果GUID为空，则新生成一个
        if (Intrinsics.areEqual(PrefsUtil.get(BaseApplication.this, "install_info_guid", ""), "")) {
          PrefsUtil.put(BaseApplication.this, "install_info_guid", uuid);
        }
        if (Intrinsics.areEqual(Utility.getMetaValue(BaseApplication.this, "SDK_TYPE"), "咪咕")) {
            System.loadLibrary("megjb");
        }
    }

    public static final class Companion {
        /**
         * Index 0 is instance, 1 is context and 2 is user; each getter and setter passes its own
         * entry to the delegate.
         */
        static final KProperty[] properties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class), "instance", "getInstance()Lcom/dortetix/zww/tv/common/framework/BaseApplication;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class), "context", "getContext()Landroid/content/Context;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class), "user", "getUser()Lcom/dortetix/zww/tv/models/User;"))};

        private Companion() {
        }

        public final Context getContext() {
            return (Context)BaseApplication.getContextDelegate().getValue(this, properties[1]);
        }

        public final void setContext(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "<set-?>");
            BaseApplication.getContextDelegate().setValue(this, properties[1], context);
        }

        public final void setInstance(BaseApplication instance) {
            Intrinsics.checkParameterIsNotNull(instance, "<set-?>");
            BaseApplication.getInstanceDelegate().setValue(this, properties[0], instance);
        }

        public final void setUser(User user) {
            Intrinsics.checkParameterIsNotNull(user, "<set-?>");
            BaseApplication.getUserDelegate().setValue(this, properties[2], user);
        }
    }
}
