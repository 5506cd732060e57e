package com.fx.player.media;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** The stored list's type for Gson. */
public class QrTypeToken extends TypeToken<ArrayList<QrEntry>> {
}
