package com.mivador.school.api;

import android.os.Handler;
import android.os.Looper;

import com.mivador.school.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /** Calls back on the main looper, as Retrofit does on a device. */
    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(Constants.schoolUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
