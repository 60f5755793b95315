package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled;
        public static int fastScrollHorizontalThumbDrawable;
        public static int fastScrollHorizontalTrackDrawable;
        public static int fastScrollVerticalThumbDrawable;
        public static int fastScrollVerticalTrackDrawable;
        public static int layoutManager;
        public static int recyclerViewStyle;
        public static int reverseLayout;
        public static int spanCount;
        public static int stackFromEnd;

        static {
            attr.fastScrollEnabled = 2130969012;
            attr.fastScrollHorizontalThumbDrawable = 2130969013;
            attr.fastScrollHorizontalTrackDrawable = 2130969014;
            attr.fastScrollVerticalThumbDrawable = 2130969015;
            attr.fastScrollVerticalTrackDrawable = 2130969016;
            attr.layoutManager = 2130969169;
            attr.recyclerViewStyle = 2130969455;
            attr.reverseLayout = 2130969465;
            attr.spanCount = 2130969540;
            attr.stackFromEnd = 2130969552;
        }

        private attr() {
            super();
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness;
        public static int fastscroll_margin;
        public static int fastscroll_minimum_range;
        public static int item_touch_helper_max_drag_scroll_per_frame;
        public static int item_touch_helper_swipe_escape_max_velocity;
        public static int item_touch_helper_swipe_escape_velocity;

        static {
            dimen.fastscroll_default_thickness = 2131165367;
            dimen.fastscroll_margin = 2131165368;
            dimen.fastscroll_minimum_range = 2131165369;
            dimen.item_touch_helper_max_drag_scroll_per_frame = 2131165379;
            dimen.item_touch_helper_swipe_escape_max_velocity = 2131165380;
            dimen.item_touch_helper_swipe_escape_velocity = 2131165381;
        }

        private dimen() {
            super();
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation;

        static {
            id.item_touch_helper_previous_elevation = 2131362242;
        }

        private id() {
            super();
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int[] RecyclerView;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        static {
            int[] arr = new int[12];
            arr[0] = 16842948;
            arr[1] = 16842987;
            arr[2] = 16842993;
            arr[3] = 2130969012;
            arr[4] = 2130969013;
            arr[5] = 2130969014;
            arr[6] = 2130969015;
            arr[7] = 2130969016;
            arr[8] = 2130969169;
            arr[9] = 2130969465;
            arr[10] = 2130969540;
            arr[11] = 2130969552;
            styleable.RecyclerView = arr;
        }

        private styleable() {
            super();
        }
    }
}
