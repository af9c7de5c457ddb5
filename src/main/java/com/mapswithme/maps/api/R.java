package com.mapswithme.maps.api;

public final class R
{
  private R() {}

  public static final class id
  {
    private id() {}

    public static final int btn_pro = ru.pelrevel.full.hfpager.R.id.btn_pro;
  }

  public static final class layout
  {
    private layout() {}

    public static final int dlg_install_mwm = ru.pelrevel.full.hfpager.R.layout.dlg_install_mwm;
  }

  public static final class style
  {
    private style() {}

    public static final int promoButton = ru.pelrevel.full.hfpager.R.style.promoButton;
  }

  public static final class drawable
  {
    private drawable() {}

    public static final int background_pattern = ru.pelrevel.full.hfpager.R.drawable.background_pattern;
    public static final int btn_back_gray = ru.pelrevel.full.hfpager.R.drawable.btn_back_gray;
    public static final int btn_back_gray_active = ru.pelrevel.full.hfpager.R.drawable.btn_back_gray_active;
    public static final int btn_back_green = ru.pelrevel.full.hfpager.R.drawable.btn_back_green;
    public static final int btn_back_green_active = ru.pelrevel.full.hfpager.R.drawable.btn_back_green_active;
    public static final int btn_gray_selector = ru.pelrevel.full.hfpager.R.drawable.btn_gray_selector;
    public static final int btn_green_selector = ru.pelrevel.full.hfpager.R.drawable.btn_green_selector;
    public static final int gray = ru.pelrevel.full.hfpager.R.drawable.gray;
    public static final int green = ru.pelrevel.full.hfpager.R.drawable.green;
    public static final int overflow = ru.pelrevel.full.hfpager.R.drawable.overflow;
    public static final int pattern = ru.pelrevel.full.hfpager.R.drawable.pattern;
    public static final int shadow = ru.pelrevel.full.hfpager.R.drawable.shadow;
  }

  public static final class string
  {
    private string() {}

    public static final int down_pro = ru.pelrevel.full.hfpager.R.string.down_pro;
    public static final int mwm_should_be_installed = ru.pelrevel.full.hfpager.R.string.mwm_should_be_installed;
    public static final int url_pro = ru.pelrevel.full.hfpager.R.string.url_pro;
  }
}
