package com.dorrobex.console;

// دامنه‌هایی که مسیرشان در کانفیگ هسته تعیین می‌شود (پسوند دامنه، مثل domain_suffix در sing-box).
public final class AppConfig {
    private AppConfig() {}

    // سرویس‌های آنلاین پلی‌استیشن (PSN).
    public static final String[] PSN_DOMAINS = {
            "playstation.net", "playstation.com", "sonyentertainmentnetwork.com",
    };

    // سرویس‌های آنلاین نینتندو.
    public static final String[] NINTENDO_DOMAINS = {
            "nintendo.net", "nintendo.com", "nintendo.co.jp",
    };

    // همیشه مستقیم، حتی وقتی کلید بازی روشن است: دانلود بازی‌ها و آپدیت کنسول‌ها (حجیم).
    public static final String[] DIRECT_DOMAINS = {
            "dl.playstation.net", "update.playstation.net", "d4c.nintendo.net",
    };
}
