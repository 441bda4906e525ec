package com.dorveno.android;

public final class R {
    public static final class array {
        public static final int colorkeys=0x7f070001;
        public static final int colorvals=0x7f070000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int arc_reactor_off=0x7f020000;
        public static final int arc_reactor_on=0x7f020001;
        public static final int backtext=0x7f020002;
        public static final int dorveno_app_background=0x7f020003;
        public static final int dorveno_icon=0x7f020004;
        public static final int dorveno_icon_free=0x7f020005;
        public static final int dorveno_logo=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int logo_ispeech_white=0x7f020008;
        public static final int myshape=0x7f020009;
        public static final int new_bigger_app_bknd=0x7f02000a;
        public static final int new_dorveno_app_bkground=0x7f02000b;
        public static final int notification_logo=0x7f02000c;
        public static final int queryred=0x7f02000d;
        public static final int widgetred=0x7f02000e;
    }
    public static final class id {
        public static final int adView=0x7f0a0003;
        public static final int alarmeg=0x7f0a0014;
        public static final int androideg=0x7f0a001a;
        public static final int conversationeg=0x7f0a001b;
        public static final int examples=0x7f0a0013;
        public static final int help=0x7f0a0021;
        public static final int iconLayout=0x7f0a0004;
        public static final int imageView1=0x7f0a0000;
        public static final int informationeg=0x7f0a0018;
        public static final int ispeechlogo=0x7f0a000d;
        public static final int linearLayout2=0x7f0a0006;
        public static final int linearLayout3=0x7f0a0008;
        public static final int listmanageeg=0x7f0a001c;
        public static final int locationeg=0x7f0a0017;
        public static final int menu_settings=0x7f0a0011;
        public static final int name=0x7f0a0002;
        public static final int newseg=0x7f0a001d;
        public static final int prefs=0x7f0a0012;
        public static final int query=0x7f0a0009;
        public static final int releasenotes=0x7f0a0022;
        public static final int reminder_widget_text=0x7f0a000f;
        public static final int remindereg=0x7f0a0016;
        public static final int scrollRel=0x7f0a000b;
        public static final int scrollView1=0x7f0a000a;
        public static final int shareapp=0x7f0a001f;
        public static final int speechBtn=0x7f0a0007;
        public static final int tableLayout1=0x7f0a000c;
        public static final int tableRow1=0x7f0a0005;
        public static final int textView1=0x7f0a000e;
        public static final int traveleg=0x7f0a0019;
        public static final int unitconveg=0x7f0a001e;
        public static final int updateapp=0x7f0a0020;
        public static final int weathereg=0x7f0a0015;
        public static final int widgetSpeechBtn=0x7f0a0010;
        public static final int widget_text=0x7f0a0001;
    }
    public static final class layout {
        public static final int alarm_widget_layout=0x7f030000;
        public static final int list_item1=0x7f030001;
        public static final int main=0x7f030002;
        public static final int reminder_widget_layout=0x7f030003;
        public static final int speech_widget_layout=0x7f030004;
    }
    public static final class menu {
        public static final int cm2=0x7f090000;
        public static final int dorveno_menu=0x7f090001;
    }
    public static final class raw {
        public static final int jarvis_weather=0x7f050000;
        public static final int privacy_policy=0x7f050001;
    }
    public static final class string {
        public static final int aboutme=0x7f06000f;
        public static final int app_name=0x7f060001;
        public static final int autorunmode=0x7f060009;
        public static final int batteryalertmode=0x7f06000d;
        public static final int convomode=0x7f06000a;
        public static final int hello=0x7f060000;
        public static final int help=0x7f060002;
        public static final int ispeechmode=0x7f06000b;
        public static final int mediamode=0x7f060008;
        public static final int menu_settings=0x7f060012;
        public static final int omnimode=0x7f060004;
        public static final int readalertmode=0x7f06000c;
        public static final int releasenotes=0x7f060010;
        public static final int settings=0x7f060003;
        public static final int shareapp=0x7f060011;
        public static final int speakremmode=0x7f060007;
        public static final int speechmode=0x7f060005;
        public static final int update=0x7f06000e;
        public static final int vibratemode=0x7f060006;
    }
    public static final class style {
        public static final int Invisible=0x7f080000;
    }
    public static final class xml {
        public static final int alarm_widget_info=0x7f040000;
        public static final int preferences=0x7f040001;
        public static final int reminder_widget_info=0x7f040002;
        public static final int speech_widget_info=0x7f040003;
    }
}
