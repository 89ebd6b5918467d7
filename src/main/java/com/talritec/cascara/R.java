package com.talritec.cascara;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int barra_fondo = 0x7f060021;

    public static int barra_texto = 0x7f060022;

    public static int fondo = 0x7f060043;

    public static int texto = 0x7f06006a;

    public static int texto_suave = 0x7f06006b;
  }

  public static final class drawable {
    private drawable() {}

    public static int atajo_bretaro_fondo = 0x7f08004f;

    public static int atajo_buscar_frente = 0x7f080050;

    public static int atajo_buscar_icono = 0x7f080051;

    public static int atajo_grabar_frente = 0x7f080052;

    public static int atajo_grabar_icono = 0x7f080053;

    public static int atajo_pagina_frente = 0x7f080054;

    public static int atajo_pagina_icono = 0x7f080055;

    public static int atajo_subir_frente = 0x7f080056;

    public static int atajo_subir_icono = 0x7f080057;

    public static int burbuja_fondo = 0x7f080060;

    public static int burbuja_punto = 0x7f080061;

    public static int ic_grabando = 0x7f08007f;

    public static int ic_parar = 0x7f080081;

    public static int ic_pausar = 0x7f080084;

    public static int ic_seguir = 0x7f080085;

    public static int marcar_fondo = 0x7f080086;

    public static int marcar_hecho = 0x7f080087;

    public static int marcar_oro = 0x7f080088;

    public static int vidrio_claro = 0x7f080099;

    public static int vidrio_oro = 0x7f08009a;

    public static int vidrio_oscuro = 0x7f08009b;

    public static int wid_acceso_redondo = 0x7f08009c;

    public static int wid_bretaro_fondo = 0x7f08009d;

    public static int wid_bretaro_fondo_pro = 0x7f08009e;

    public static int wid_grabar = 0x7f08009f;

    public static int wid_grabar_boton = 0x7f0800a0;

    public static int wid_grabar_pildora = 0x7f0800a1;

    public static int wid_logo = 0x7f0800a2;

    public static int wid_subir = 0x7f0800a3;

    public static int wid_subir_fondo = 0x7f0800a4;

    public static int wid_vista_bretaro = 0x7f0800a5;
  }

  public static final class id {
    private id() {}

    public static int actualizar_barra = 0x7f09003a;

    public static int actualizar_boton = 0x7f09003b;

    public static int actualizar_luego = 0x7f09003c;

    public static int actualizar_texto = 0x7f09003d;

    public static int burbuja = 0x7f09004d;

    public static int burbuja_parar = 0x7f09004e;

    public static int burbuja_pausa = 0x7f09004f;

    public static int burbuja_punto = 0x7f090050;

    public static int burbuja_tiempo = 0x7f090051;

    public static int buscar = 0x7f090052;

    public static int cubierta = 0x7f09005b;

    public static int cubierta_texto = 0x7f09005c;

    public static int grabar = 0x7f09006f;

    public static int grabar_caja = 0x7f090070;

    public static int nueva = 0x7f09008a;

    public static int raiz = 0x7f090091;

    public static int reintentar = 0x7f090092;

    public static int sin_conexion = 0x7f0900a9;

    public static int subir = 0x7f0900b1;

    public static int titulo = 0x7f0900ca;

    public static int ultima = 0x7f0900cd;

    public static int ultima_caja = 0x7f0900ce;

    public static int web = 0x7f0900d8;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;

    public static int burbuja = 0x7f0c001f;

    public static int widget_bretaro_b = 0x7f0c002e;

    public static int widget_bretaro_c = 0x7f0c002f;

    public static int widget_bretaro_g = 0x7f0c0030;

    public static int widget_bretaro_m = 0x7f0c0031;

    public static int widget_bretaro_p = 0x7f0c0032;

    public static int widget_bretaro_t = 0x7f0c0033;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_fondo = 0x7f0d0001;

    public static int ic_launcher_frente = 0x7f0d0002;

    public static int ic_launcher_mono = 0x7f0d0003;

    public static int ic_launcher_round = 0x7f0d0004;
  }

  public static final class string {
    private string() {}

    public static int accion_parar = 0x7f0e001b;

    public static int accion_pausar = 0x7f0e001c;

    public static int accion_seguir = 0x7f0e001d;

    public static int actualizar = 0x7f0e001e;

    public static int actualizar_bajando = 0x7f0e001f;

    public static int actualizar_cancelar = 0x7f0e0020;

    public static int actualizar_fallo = 0x7f0e0021;

    public static int actualizar_hay = 0x7f0e0022;

    public static int actualizar_instalar = 0x7f0e0023;

    public static int actualizar_lista = 0x7f0e0024;

    public static int actualizar_luego = 0x7f0e0025;

    public static int actualizar_ocupado = 0x7f0e0026;

    public static int actualizar_permiso = 0x7f0e0027;

    public static int actualizar_seguir = 0x7f0e0028;

    public static int app_name = 0x7f0e002c;

    public static int archivos_fallo = 0x7f0e002d;

    public static int atajo_buscar = 0x7f0e002e;

    public static int atajo_buscar_corto = 0x7f0e002f;

    public static int atajo_grabar = 0x7f0e0030;

    public static int atajo_grabar_corto = 0x7f0e0031;

    public static int atajo_nueva = 0x7f0e0032;

    public static int atajo_nueva_corto = 0x7f0e0033;

    public static int atajo_subir = 0x7f0e0034;

    public static int atajo_subir_corto = 0x7f0e0035;

    public static int aviso_grabando = 0x7f0e0036;

    public static int aviso_pausado = 0x7f0e0037;

    public static int burbuja_tiempo_cero = 0x7f0e0038;

    public static int canal_descripcion = 0x7f0e0040;

    public static int canal_nombre = 0x7f0e0041;

    public static int descarga_empezo = 0x7f0e0057;

    public static int descarga_fallo = 0x7f0e0058;

    public static int descarga_guardada = 0x7f0e0059;

    public static int descarga_guardada_app = 0x7f0e005a;

    public static int entrando_google = 0x7f0e005b;

    public static int error_apps_cortadas = 0x7f0e005c;

    public static int error_disco = 0x7f0e005d;

    public static int error_disco_antes = 0x7f0e005e;

    public static int error_micro_cortado = 0x7f0e005f;

    public static int error_micro_no_arranca = 0x7f0e0060;

    public static int error_micro_ocupado = 0x7f0e0061;

    public static int error_no_arranco = 0x7f0e0062;

    public static int error_otro = 0x7f0e0063;

    public static int error_permiso_burbuja = 0x7f0e0064;

    public static int error_permiso_captura = 0x7f0e0065;

    public static int error_permiso_micro = 0x7f0e0066;

    public static int error_sin_apps = 0x7f0e0067;

    public static int reintentar = 0x7f0e0075;

    public static int sin_app_para_abrir = 0x7f0e0077;

    public static int sin_conexion_texto = 0x7f0e0078;

    public static int sin_conexion_titulo = 0x7f0e0079;

    public static int widget_buscar = 0x7f0e007b;

    public static int widget_desc = 0x7f0e007c;

    public static int widget_grabar = 0x7f0e007d;

    public static int widget_grabar_sub = 0x7f0e007e;

    public static int widget_nueva = 0x7f0e007f;

    public static int widget_nueva_corto = 0x7f0e0080;

    public static int widget_subir = 0x7f0e0081;

    public static int widget_subir_corto = 0x7f0e0082;

    public static int widget_toca_grabar = 0x7f0e0083;

    public static int widget_ultima = 0x7f0e0084;

    public static int widget_ultima_corta = 0x7f0e0085;

    public static int widget_ultima_nada = 0x7f0e0086;

    public static int widget_ultima_titulo = 0x7f0e0087;
  }

  public static final class style {
    private style() {}

    public static int Tema_Kresko = 0x7f0f00bc;
  }

  public static final class xml {
    private xml() {}

    public static int rutas_archivos = 0x7f110001;

    public static int shortcuts = 0x7f110002;

    public static int widget_bretaro = 0x7f110003;
  }
}
