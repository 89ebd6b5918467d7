package com.talritec.cascara;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talritec.bretaro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bretaroDirecta";
    public static final String APP = "bretaro";
    public static final String CANAL = "directa";
    public static final String DOMINIO = "bretaro.empresa.example";
    public static final String GOOGLE_WEB = "GOOGLE_WEB_CLIENT_ID_PLACEHOLDER";
    public static final String INICIO = "https://bretaro.empresa.example/";
    public static final boolean LLAVE_FIJA = true;
    public static final String MARCA = "MarcaApp/1";
    public static final String NUBE = "https://cuenta.example";
  public static final int VERSION_CODE = 154;
  public static final String VERSION_NAME = "0.13.0";
  // Fields from product flavor: bretaroDirecta
    public static final String FLAVOR_app = "bretaro";
    public static final String FLAVOR_canal = "directa";
}
