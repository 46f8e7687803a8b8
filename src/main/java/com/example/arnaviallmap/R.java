package com.example.arnaviallmap;

/**
 * 资源管理类
 * 用于引用项目中的各种资源（布局、字符串、颜色、样式等）
 */
public final class R {
    private R() {}

    /**
     * 字符串资源
     */
    public static final class string {
        private string() {}

        public static int app_name = 2131689501;

        // 隐私相关
        public static int privacy_dialog_title = 2131689627;
        public static int privacy_policy_link = 2131689628;
        public static int agree_button = 2131689499;
        public static int exit_button = 2131689515;
    }

    /**
     * 颜色资源
     */
    public static final class color {
        private color() {}

        public static int white = 2131034854;
        public static int black = 2131034145;
    }

    /**
     * 布局资源
     */
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int dialog_privacy_policy = 2131427374;
        public static int dialog_permission = 2131427373;
    }

    /**
     * 控件ID列表
     */
    public static final class id {
        private id() {}

        // 主Activity相关
        public static int baidu_map = 2131230807;
        public static int bottom_nav = 2131230815;

        // 弹窗相关
        public static int btn_agree = 2131230820;
        public static int btn_exit = 2131230821;
        public static int permission_message = 2131231071;
        public static int privacy_content = 2131231076;
        public static int privacy_link = 2131231077;

        // web
        public static int web = 2131231212;
    }

    /**
     * 图片资源
     */
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
    }

    /**
     * 应用图标
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558402;
        public static int android512 = 2131558400;
    }

    /**
     * 样式资源
     */
    public static final class style {
        private style() {}

        public static int Theme_ARNaviAllMap = 2131755532;
        public static int Base_Theme_ARNaviAllMap = 2131755083;
    }

    /**
     * XML配置资源
     */
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
