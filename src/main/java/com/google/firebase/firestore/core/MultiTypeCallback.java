/*
 * Implements many single-method callback interfaces in one class. The mode field chooses behaviour
 * inside the methods that several modes share. apply, extract, construct and then switch on mode,
 * so a mode value means something only for the interface it was created for. The remaining methods
 * ignore mode entirely. Apart from mode, instances hold no state, and apply in mode 20 builds a
 * mode 21 instance to map each element.
 */
package com.google.firebase.firestore.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import androidx.media3.common.ParserException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.datasource.BitmapUtil;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.image.ImageDecoderException;
import androidx.media3.exoplayer.mediacodec.LoudnessCodecController;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.extractor.Extractor;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.util.Listener;
import com.google.firebase.firestore.util.Util;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import io.grpc.ClientCall;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class MultiTypeCallback implements Continuation, Listener, OnSuccessListener, ObjectConstructor, DrmSessionManager.DrmSessionReference, TextInputLayout.LengthCounter, LoudnessCodecController.LoudnessParameterUpdateListener, MediaCodecSelector, Function, LibraryVersionComponent.VersionExtractor, Consumer, ComponentRegistrarProcessor, Deferred.DeferredHandler, ComponentFactory 
{
    public final int mode;

    public MultiTypeCallback(int mode) {
        this.mode = mode;
    }

    @Override
    public List processRegistrar(ComponentRegistrar registrar) {
        return registrar.getComponents();
    }

    /**
     * Shuts down the given executor, which stops it taking new tasks while already submitted ones
     * still run. A value of any other type fails the cast.
     */
    @Override
    public void accept(Object value) {
        ((ExecutorService) value).shutdown();
    }

    @Override
    public Object apply(Object value) {
    	switch (mode) {
    	// Mode 19 names an extractor by its simple class name. Mode 20 maps a media period's track
    	// groups through a mode 21 instance into an immutable list. Every other mode, 21 included,
    	// returns a TrackGroup's c field.
    	case 19:
    		Extractor extractor = (Extractor) value;
    		extractor.getClass();
    		return extractor.getClass().getSimpleName();
    	case 20:
    		return ImmutableList.q(Lists.c(((MediaPeriod) value).k().b, new MultiTypeCallback(21)));
    	default:
    		TrackGroup group = (TrackGroup) value;
    		TrackGroupArray trackGroups = TrackGroupArray.d;
    		return group.c;
    	}
    }

    /**
     * Ignores the provider, making this a no-op deferred handler.
     */
    @Override
    public void handle(Provider provider) {
    }

    @Override
    public String extract(Context context) {
    	// Mode 24 reports the device form factor, and modes 23 and 22 give the app's minimum and
    	// target SDK. Any other mode returns the installer package name passed through
    	// FirebaseCommonRegistrar.a. Each case falls back to an empty string.
    	switch (mode) {
    	case 24:
    		// Features are checked in a fixed order, so a device reporting both television and
    		// watch yields "tv". A device with none of the four yields "".
    		return context.getPackageManager().hasSystemFeature("android.hardware.type.television") ? "tv"
                    : context.getPackageManager().hasSystemFeature("android.hardware.type.watch") ? "watch"
                    : context.getPackageManager().hasSystemFeature("android.hardware.type.automotive") ? "auto"
                    : context.getPackageManager().hasSystemFeature("android.hardware.type.embedded") ? "embedded"
                    : "";
    	case 23:
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return applicationInfo != null ? String.valueOf(applicationInfo.minSdkVersion) : "";
    	case 22:
            ApplicationInfo applicationInfo2 = context.getApplicationInfo();
            return applicationInfo2 != null ? String.valueOf(applicationInfo2.targetSdkVersion) : "";
    	default:
    		var name = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer name maps to an empty string and never reaches
            // FirebaseCommonRegistrar.a.
            return name != null ? FirebaseCommonRegistrar.a(name) : "";
    	}
    }

    @Override
    public Object construct() {
    	// Modes 5 through 12 each select a different ConstructorConstructor factory. Mode 1 and
    	// any unlisted mode use a.
    	switch (mode) {
        case 5:
        	return ConstructorConstructor.c();
        case 6:
        	return ConstructorConstructor.i();
        case 7:
        	return ConstructorConstructor.o();
        case 8:
        	return ConstructorConstructor.s();
        case 9:
        	return ConstructorConstructor.b();
        case 10:
        	return ConstructorConstructor.r();
        case 11:
        	return ConstructorConstructor.h();
        case 12:
        	return ConstructorConstructor.f();
        case 1:
        default:
        	return ConstructorConstructor.a();
        }
    }

    @Override
    public Object create(ComponentContainer container) {
        // Ignores the container and returns the result of ExecutorsRegistrar.a's get, cast to
        // ScheduledExecutorService.
        return (ScheduledExecutorService)ExecutorsRegistrar.a.get();
    }

    public Bitmap decodeBitmap(int inputLength, byte[] data) throws ImageDecoderException {
        // A parse failure is rethrown with both lengths in the message, for example "data.length =
        // 100, input length = 80". Other I/O errors are wrapped without extra detail.
        try {
            return BitmapUtil.a(data, inputLength, -1);
        } catch (ParserException parserException) {
            throw new ImageDecoderException("Could not decode image data with BitmapFactory. (data.length = " + data.length + ", input length = " + inputLength + ")", parserException);
        } catch (IOException ioException) {
            throw new ImageDecoderException(ioException);
        }
    }

    /**
     * Release does nothing for this reference.
     */
    @Override
    public void release() {
    }

    @Override
    public Object then(Task task) throws FirebaseFirestoreException {
    	// Mode 2 maps the finished task through Transaction.b and mode 0 through
    	// FirestoreClient.h. Every other mode goes through Util.e, and any
    	// FirebaseFirestoreException they throw reaches the caller.
    	switch (mode) {
    	case 2:
    		return Transaction.b(task);
    	case 0:
    		return FirestoreClient.h(task);
    	default:
    		return Util.e(task);
    	}
    }

    /**
     * The successful result is treated as a gRPC ClientCall and half-closed, which signals that no
     * more messages will be sent on it.
     */
    @Override
    public void onSuccess(Object result) {
        ((ClientCall) result).halfClose();
    }

    /**
     * Casts each value to String and passes it to FirestoreClient.m. Mode is not consulted.
     */
    @Override
    public void onValue(Object value) {
        FirestoreClient.m((String) value);
    }
}
