package com.dradario.babymusic;

public final class R {
    public static final class attr {
        public static final int backgroundColor = 0x7f010000;
        public static final int backgroundTransparent = 0x7f010002;
        public static final int textColor = 0x7f010001;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int btn_cancel=0x7f020001;
        public static final int btn_choice=0x7f020002;
        public static final int btn_config=0x7f020003;
        public static final int btn_next=0x7f020004;
        public static final int btn_pause=0x7f020005;
        public static final int btn_play=0x7f020006;
        public static final int btn_priv=0x7f020007;
        public static final int btn_timer=0x7f020008;
        public static final int btn_validate=0x7f020009;
        public static final int cancel=0x7f02000a;
        public static final int cancel_p=0x7f02000b;
        public static final int choice_bg=0x7f02000c;
        public static final int choice_bg_p=0x7f02000d;
        public static final int choice_btn=0x7f02000e;
        public static final int choice_btn_p=0x7f02000f;
        public static final int choice_list_bg=0x7f020010;
        public static final int choice_list_bg1=0x7f020011;
        public static final int config=0x7f020012;
        public static final int config_p=0x7f020013;
        public static final int cover0=0x7f020014;
        public static final int header=0x7f020015;
        public static final int icon=0x7f020016;
        public static final int next=0x7f020017;
        public static final int next_p=0x7f020018;
        public static final int order=0x7f020019;
        public static final int pause=0x7f02001a;
        public static final int pause_p=0x7f02001b;
        public static final int play=0x7f02001c;
        public static final int play_p=0x7f02001d;
        public static final int playmode_bg=0x7f02001e;
        public static final int priv=0x7f02001f;
        public static final int priv_p=0x7f020020;
        public static final int random=0x7f020021;
        public static final int repeat=0x7f020022;
        public static final int seek=0x7f020023;
        public static final int seekbar_bg=0x7f020024;
        public static final int seekbar_process=0x7f020025;
        public static final int single=0x7f020026;
        public static final int timer=0x7f020027;
        public static final int timer_bg=0x7f020028;
        public static final int timer_p=0x7f020029;
        public static final int tint=0x7f02002a;
        public static final int title_bg=0x7f02002b;
        public static final int validate=0x7f02002c;
        public static final int validate_p=0x7f02002d;
    }
    public static final class id {
        public static final int btnChoice=0x7f050005;
        public static final int btnConfig=0x7f050006;
        public static final int btnNext=0x7f05000b;
        public static final int btnPlay=0x7f05000c;
        public static final int btnPriv=0x7f05000a;
        public static final int btnTimer=0x7f050003;
        public static final int cover_image=0x7f050009;
        public static final int dataLoading=0x7f05000f;
        public static final int listview_bg=0x7f05000d;
        public static final int modeImg=0x7f050001;
        public static final int modeName=0x7f050002;
        public static final int playmodeList=0x7f050000;
        public static final int taleList=0x7f05000e;
        public static final int taleName=0x7f050010;
        public static final int taleTimes=0x7f050011;
        public static final int taleUrl=0x7f050012;
        public static final int timePicker=0x7f050013;
        public static final int txtPlayMode=0x7f050008;
        public static final int txtTimeRemain=0x7f050007;
        public static final int txtTitle=0x7f050004;
    }
    public static final class layout {
        public static final int config=0x7f030000;
        public static final int list_item=0x7f030001;
        public static final int main=0x7f030002;
        public static final int talelist_item=0x7f030003;
        public static final int timer=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class styleable {
        public static final int[] net_youmi_android_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int net_youmi_android_AdView_backgroundColor = 0;
        public static final int net_youmi_android_AdView_backgroundTransparent = 2;
        public static final int net_youmi_android_AdView_textColor = 1;
    };
}
