package android.support.v7.cardview;

public final class R {

    public static final class styleable {

        public static final int CardView_android_minHeight;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;
        public static final int[] CardView;

        static {
            CardView_android_minHeight = 1;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;

            CardView = new int[]{
                    0x0101013f, 0x01010140, 0x7f030049, 0x7f03004a, 0x7f03004b, 0x7f03004c, 0x7f03004d, 0x7f03004e
                    , 0x7f03006a, 0x7f03006b, 0x7f03006c, 0x7f03006d, 0x7f03006e
            };
        }
    }

    public static final class style {
        public static final int Base_CardView = 0x7f0d000a;
        public static final int CardView = 0x7f0d00a2;
        public static final int CardView_Dark = 0x7f0d00a3;
        public static final int CardView_Light = 0x7f0d00a4;
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7f06004a;
        public static final int cardview_default_elevation = 0x7f06004b;
        public static final int cardview_default_radius = 0x7f06004c;
    }

    public static final class color {
        public static final int cardview_dark_background = 0x7f05002c;
        public static final int cardview_light_background = 0x7f05002d;
        public static final int cardview_shadow_end_color = 0x7f05002e;
        public static final int cardview_shadow_start_color = 0x7f05002f;
    }
}
