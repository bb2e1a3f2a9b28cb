package com.milavio.chat;

/**
 * 资源类
 */
public final class R {
    
    private R() {}
    
    public static final class id {
        private id() {}
        
        // 主界面 ID
        public static int logoImage = 0x7f080113;
        public static int btnSettings = 0x7f08006d;
        public static int btnSend = 0x7f08006c;
        public static int recyclerView = 0x7f08017e;
        public static int etInput = 0x7f0800ba;
        
        // 设置界面
        public static int tvHelp = 0x7f080214;
        public static int btnExportPersona = 0x7f080068;
        public static int etApiKey = 0x7f0800b7;
        public static int etModel = 0x7f0800bc;
        public static int etCustomUrl = 0x7f0800b9;
        public static int btnGetModels = 0x7f08006a;
        public static int btnSave = 0x7f08006b;
        public static int btnConfirm = 0x7f080064;
        public static int btnCancel = 0x7f080062;
        public static int radioGroup = 0x7f080178;
        public static int rbSiliconFlow = 0x7f08017c;
        public static int rbDeepSeek = 0x7f08017b;
        public static int rbCustom = 0x7f08017a;
        public static int etPersonaName = 0x7f0800be;
        public static int etPersonaDesc = 0x7f0800bd;
        public static int etPersonaPersonality = 0x7f0800bf;
        public static int etPersonaScenario = 0x7f0800c0;
        public static int etCreatorNotes = 0x7f0800b8;
        
        public static int btnChat = 0x7f080063;
        public static int btnDelete = 0x7f080066;
        public static int btnTest = 0x7f08006e;
        public static int scrollView = 0x7f080194;
        public static int btnAddPersona = 0x7f080061;
        public static int rvPersonaList = 0x7f08018b;
        public static int rvMemoryList = 0x7f08018a;
        public static int btnCundang = 0x7f080065;
        public static int layout记忆库 = 0x7f08010a;
        public static int switch记忆库 = 0x7f0801d9;
        public static int layout保留记录 = 0x7f080102;
        public static int switch保留记录 = 0x7f0801d4;
        public static int layout保留范围 = 0x7f080101;
        public static int layout加载范围 = 0x7f080103;
        public static int layout后台消息 = 0x7f080105;
        public static int switch后台消息 = 0x7f0801d5;
        public static int layout生命 = 0x7f080108;
        public static int switch生命 = 0x7f0801d7;
        public static int layout病娇模式 = 0x7f080109;
        public static int switch病娇模式 = 0x7f0801d8;
        public static int layout主动消息 = 0x7f0800ff;
        public static int switch主动消息 = 0x7f0801d3;
        public static int etMemoryContent = 0x7f0800bb;
        public static int tvMemoryContent = 0x7f080216;
        public static int layoutDeepThinking = 0x7f0800fc;
        public static int switchDeepThinking = 0x7f0801d2;
        public static int layoutClearChat = 0x7f0800fa;
        public static int layoutExportChat = 0x7f0800fd;
        public static int layoutImportChat = 0x7f0800fe;
        public static int layoutCustomIcon = 0x7f0800fb;
        public static int layout深色模式 = 0x7f080107;
        public static int cardView = 0x7f080071;
        public static int tvName = 0x7f080218;
        public static int tvTime = 0x7f08021c;
        public static int tvMessage = 0x7f080217;
        public static int layout主动消息间隔 = 0x7f080100;
        public static int layout发送延时 = 0x7f080104;
        public static int layout提供完整记忆库 = 0x7f080106;
        public static int switch提供完整记忆库 = 0x7f0801d6;
        public static int btnGengduo = 0x7f080069;
        public static int ivMore = 0x7f0800f2;

        // 开发者列表与赞助
        public static int rvDevelopers = 0x7f080189;
        public static int tvDevName = 0x7f080210;
        public static int tvDevRole = 0x7f080212;
        public static int tvDevQq = 0x7f080211;
        public static int tvDesc = 0x7f08020f;

        public static int menu_delete = 0x7f08012f;
        public static int menu_reply = 0x7f080130;
        public static int menu_copy = 0x7f08012e;
        
        public static int tvReplyHint = 0x7f080219;
        public static int tvReplyPreview = 0x7f08021a;
        public static int bottomInputContainer = 0x7f08005e;
        public static int btnEmoji = 0x7f080067;
        public static int bottomContainer = 0x7f08005d;
        public static int layoutChangeBackground = 0x7f0800f9;
        public static int ivBackground = 0x7f0800f1;
        
        public static int tvKey = 0x7f080215;
        public static int tvSupport = 0x7f08021b;
        public static int rootLayout = 0x7f080185;
        
        public static int tvDevelopers = 0x7f080213;
        public static int cbAgree = 0x7f080072;
        public static int tvUserAgreement = 0x7f08021d;
        
        public static int ivSticker = 0x7f0800f3;
    }

    public static final class layout {
        private layout() {}
        public static int activity_settings = 0x7f0b0020;
        public static int dialog_edit_persona = 0x7f0b0033;
        public static int dialog_edit_memory = 0x7f0b0032;
        public static int item_persona_save = 0x7f0b0039;
        public static int item_memory = 0x7f0b0037;
        public static int activity_developer = 0x7f0b001c;
        public static int item_developer = 0x7f0b0036;
        public static int activity_home = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int item_message = 0x7f0b0038;
        public static int activity_sponsor = 0x7f0b0021;
        public static int activity_save_management = 0x7f0b001f;
    }
    
    public static final class menu {
        private menu() {}
        public static int message_menu = 0x7f0d0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int wx_pay = 0x7f0700f0;
        public static int bg_btn_home = 0x7f07007a;
        public static int ic_more_dots = 0x7f07009b;
        public static int ic_emoji_menu = 0x7f070094;
        public static int ic_chevron_right = 0x7f070091;
        public static int ic_launcher_background = 0x7f070096;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int logo_2 = 0x7f0700a2;
        public static int logo_3 = 0x7f0700a3;
        public static int logo_resized = 0x7f0700a4;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001d;
    }
    
    public static final class color {
        private color() {}
        public static int white = 0x7f050288;
        public static int F5F5F5 = 0x7f050000;
        public static int black = 0x7f050022;
        public static int purple_200 = 0x7f050273;
        public static int purple_500 = 0x7f050274;
        public static int purple_700 = 0x7f050275;
        public static int teal_200 = 0x7f050282;
        public static int teal_700 = 0x7f050283;
    }
    
    public static final class style {
        private style() {}
        public static int Theme_Chat = 0x7f11021e;
        public static int Theme_Chat_TransparentStatusBar = 0x7f11021f;
        public static int Base_Theme_MilavioChat = 0x7f110072;
        public static int Theme_MilavioChat = 0x7f110270;
    }
    
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f130001;
        public static int backup_rules = 0x7f130000;
        public static int device_admin_receiver = 0x7f130002;
    }
}
