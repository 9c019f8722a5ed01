package com.alimuzaffar.ratioimageview;

public final class R {

    public static final class attr {
        public static final int adjustWidth = 2130772143;
        public static final int groupId = 2130772142;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361837;
    }

    public static final class string {
        public static final int app_name = 2131165264;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131099745;
    }

    public static final class styleable {
        public static final int RatioImageView_adjustWidth = 1;
        public static final int RatioImageView_groupId = 0;
        public static final int[] RatioImageView = {R.attr.groupId, R.attr.adjustWidth};
    }
}
