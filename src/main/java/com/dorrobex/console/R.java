package com.dorrobex.console;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f010000;
    public static int bg2 = 0x7f010001;
    public static int c1 = 0x7f010002;
    public static int c2 = 0x7f010003;
    public static int c3 = 0x7f010004;
    public static int err = 0x7f010005;
    public static int muted = 0x7f010006;
    public static int ok = 0x7f010007;
    public static int stroke = 0x7f010008;
    public static int surface = 0x7f010009;
    public static int surface2 = 0x7f01000a;
    public static int text = 0x7f01000b;
    public static int warn = 0x7f01000c;

    private color() {}
  }

  public static final class drawable {
    public static int bg_app = 0x7f020000;
    public static int btn_ghost = 0x7f020001;
    public static int btn_primary = 0x7f020002;
    public static int card = 0x7f020003;
    public static int card_glow = 0x7f020004;
    public static int chip = 0x7f020005;
    public static int ic_bolt = 0x7f020006;
    public static int ic_power = 0x7f020007;
    public static int ic_stat_bolt = 0x7f020008;
    public static int input = 0x7f020009;
    public static int logo_bg = 0x7f02000a;
    public static int power_idle = 0x7f02000b;
    public static int power_on = 0x7f02000c;
    public static int ring = 0x7f02000d;
    public static int seg_bg = 0x7f02000e;
    public static int seg_on = 0x7f02000f;
    public static int server_row = 0x7f020010;
    public static int server_row_on = 0x7f020011;
    public static int switch_thumb = 0x7f020012;
    public static int switch_track = 0x7f020013;
    public static int track_circle = 0x7f020014;

    private drawable() {}
  }

  public static final class font {
    public static int vazirmatn = 0x7f030000;
    public static int vazirmatn_bold = 0x7f030001;
    public static int vazirmatn_regular = 0x7f030002;

    private font() {}
  }

  public static final class id {
    public static int clientsValue = 0x7f040000;
    public static int daysChip = 0x7f040001;
    public static int guideText = 0x7f040002;
    public static int ipHint = 0x7f040003;
    public static int loginBtn = 0x7f040004;
    public static int loginError = 0x7f040005;
    public static int loginView = 0x7f040006;
    public static int logoutBtn = 0x7f040007;
    public static int mainView = 0x7f040008;
    public static int nintendoSwitch = 0x7f040009;
    public static int othersSwitch = 0x7f04000a;
    public static int panelBtn = 0x7f04000b;
    public static int password = 0x7f04000c;
    public static int pingValue = 0x7f04000d;
    public static int portInput = 0x7f04000e;
    public static int powerBtn = 0x7f04000f;
    public static int powerIcon = 0x7f040010;
    public static int proxyCard = 0x7f040011;
    public static int proxyIp = 0x7f040012;
    public static int proxyPort = 0x7f040013;
    public static int psnSwitch = 0x7f040014;
    public static int registerLink = 0x7f040015;
    public static int serverHint = 0x7f040016;
    public static int serverList = 0x7f040017;
    public static int serverValue = 0x7f040018;
    public static int spinner = 0x7f040019;
    public static int statusSub = 0x7f04001a;
    public static int statusTitle = 0x7f04001b;
    public static int tabPs = 0x7f04001c;
    public static int tabSwitch = 0x7f04001d;
    public static int track = 0x7f04001e;
    public static int userLine = 0x7f04001f;
    public static int username = 0x7f040020;
    public static int wave1 = 0x7f040021;
    public static int wave2 = 0x7f040022;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f050000;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f060000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f070000;

    private string() {}
  }

  public static final class style {
    public static int Card = 0x7f080000;
    public static int CardTitle = 0x7f080001;
    public static int GhostButton = 0x7f080002;
    public static int Input = 0x7f080003;
    public static int Muted = 0x7f080004;
    public static int NovaSwitch = 0x7f080005;
    public static int PrimaryButton = 0x7f080006;
    public static int Theme_DorroBex = 0x7f080007;

    private style() {}
  }
}
