package com.synotra.blah;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int droid_pose_1=0x7f020000;
        public static final int droid_pose_2=0x7f020001;
        public static final int droid_pose_default=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int icon2=0x7f020004;
    }
    public static final class id {
        public static final int droid=0x7f060000;
        public static final int seekbar=0x7f060001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int donkey1=0x7f040000;
        public static final int donkey2=0x7f040001;
        public static final int shh1=0x7f040002;
        public static final int shh2=0x7f040003;
        public static final int shh3=0x7f040004;
        public static final int shh4=0x7f040005;
        public static final int shh5=0x7f040006;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
