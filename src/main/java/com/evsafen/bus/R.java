package com.evsafen.bus;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int adLayout = 2131230792;
        public static final int bottomLineLayout = 2131230827;
        public static final int contentLayout = 2131230870;
        public static final int descLayout = 2131230897;
        public static final int descTextView = 2131230898;
        public static final int iconImageLayout = 2131230989;
        public static final int iconLayout = 2131230991;
        public static final int itemLayout = 2131231007;
        public static final int keyTextView1 = 2131231011;
        public static final int keyTextView10 = 2131231012;
        public static final int keyTextView11 = 2131231013;
        public static final int keyTextView12 = 2131231014;
        public static final int keyTextView13 = 2131231015;
        public static final int keyTextView14 = 2131231016;
        public static final int keyTextView15 = 2131231017;
        public static final int keyTextView16 = 2131231018;
        public static final int keyTextView17 = 2131231019;
        public static final int keyTextView18 = 2131231020;
        public static final int keyTextView19 = 2131231021;
        public static final int keyTextView2 = 2131231022;
        public static final int keyTextView20 = 2131231023;
        public static final int keyTextView3 = 2131231024;
        public static final int keyTextView4 = 2131231025;
        public static final int keyTextView5 = 2131231026;
        public static final int keyTextView6 = 2131231027;
        public static final int keyTextView7 = 2131231028;
        public static final int keyTextView8 = 2131231029;
        public static final int keyTextView9 = 2131231030;
        public static final int tagLayout = 2131231276;
        public static final int tagTextView = 2131231277;
        public static final int textLayout = 2131231298;
        public static final int titleDescLayout = 2131231318;
        public static final int titleLayout = 2131231320;
        public static final int titleTextView = 2131231321;
        public static final int topLineLayout = 2131231330;
        public static final int valueLayout = 2131231354;
        public static final int valueTextView = 2131231355;

        private id() {
        }
    }

    public static final class layout {
        public static final int jie_bus_layout_search_route_keyboard = 2131427378;
        public static final int jie_bus_layout_table_list_item = 2131427379;

        private layout() {
        }
    }

    public static final class string {
        public static final int defaultBusCity = 2131820621;

        private string() {
        }
    }
}
