package com.rendavan.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_logo = 0x7f040000;
        public static int brand_aqualungjp = 0x7f040001;
        public static int brand_powergx = 0x7f040002;

        public static int ccr_brand_ap = 0x7f040003;
        public static int ccr_brand_diverite = 0x7f040004;
        public static int ccr_brand_divesoft = 0x7f040005;
        public static int ccr_brand_fathom = 0x7f040006;
        public static int ccr_brand_halcyon = 0x7f040007;
        public static int ccr_brand_hollis = 0x7f040008;
        public static int ccr_brand_iqsub = 0x7f040009;
        public static int ccr_brand_isc = 0x7f04000a;
        public static int ccr_brand_jj = 0x7f04000b;
        public static int ccr_brand_kiss = 0x7f04000c;
        public static int ccr_brand_lungfish = 0x7f04000d;
        public static int ccr_brand_m3s = 0x7f04000e;
        public static int ccr_brand_poseidon = 0x7f04000f;
        public static int ccr_brand_revo = 0x7f040010;
        public static int ccr_brand_s7 = 0x7f040011;
        public static int ccr_brand_sf2 = 0x7f040012;
        public static int ccr_brand_shark = 0x7f040013;
        public static int ccr_brand_submatix = 0x7f040014;
        public static int ccr_brand_treb = 0x7f040015;

        public static int deco_logo = 0x7f040016;

        public static int gas_blend_logo = 0x7f040017;

        public static int ic_ccr = 0x7f04001e;
        public static int ic_oc = 0x7f04001f;
        public static int ic_source_compressor = 0x7f040020;
        public static int ic_source_storage = 0x7f040021;
        public static int ic_tank = 0x7f040022;
        public static int ic_tanks = 0x7f040023;
        public static int powergx_logo = 0x7f040031;

        public static int tank_12l_body = 0x7f040032;
        public static int tank_12l_detail = 0x7f040033;
        public static int tank_1l_body = 0x7f040034;
        public static int tank_1l_detail = 0x7f040035;
        public static int tank_2l_body = 0x7f040036;
        public static int tank_2l_detail = 0x7f040037;
        public static int tank_3l_body = 0x7f040038;
        public static int tank_3l_detail = 0x7f040039;
        public static int tank_6l_slim_body = 0x7f04003a;
        public static int tank_6l_slim_detail = 0x7f04003b;
        public static int tank_aqualungjp_10l_body = 0x7f04003c;
        public static int tank_aqualungjp_10l_detail = 0x7f04003d;
        public static int tank_aqualungjp_12l_body = 0x7f04003e;
        public static int tank_aqualungjp_12l_detail = 0x7f04003f;
        public static int tank_aqualungjp_14l_body = 0x7f040040;
        public static int tank_aqualungjp_14l_detail = 0x7f040041;
        public static int tank_aqualungjp_8l_body = 0x7f040042;
        public static int tank_aqualungjp_8l_detail = 0x7f040043;
        public static int tank_twinset_body = 0x7f040044;
        public static int tank_twinset_detail = 0x7f040045;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_RendaVan = 0x7f0a000a;
    }
}
