package com.zensarel.www;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int advertise1=0x7f020000;
        public static final int duanxin=0x7f020001;
        public static final int duanxin1=0x7f020002;
        public static final int duanxin2=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int linstore=0x7f020005;
        public static final int shuihe_310x310_conew1=0x7f020006;
        public static final int start=0x7f020007;
    }
    public static final class id {
        public static final int AdvertiseImage=0x7f050002;
        public static final int JokeText=0x7f050001;
        public static final int myvideolist=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int vlist2=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
