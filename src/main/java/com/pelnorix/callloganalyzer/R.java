package com.pelnorix.callloganalyzer;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034206;
        public static int purple_200 = 2131034868;
        public static int purple_500 = 2131034869;
        public static int purple_700 = 2131034870;
        public static int teal_200 = 2131034883;
        public static int teal_700 = 2131034884;
        public static int white = 2131034887;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131165322;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAnalyze = 2131230818;
        public static int btnBackToMenu = 2131230819;
        public static int btnEditNote = 2131230820;
        public static int btnFilter24H = 2131230821;
        public static int btnFilterAll = 2131230822;
        public static int btnFilterMonth = 2131230823;
        public static int btnFilterWeek = 2131230824;
        public static int btnNext = 2131230825;
        public static int btnPrevious = 2131230826;
        public static int btnShare = 2131230827;
        public static int btnShareCall = 2131230828;
        public static int btnShareSelected = 2131230829;
        public static int btnShiftNotes = 2131230830;
        public static int cardAnalyze = 2131230835;
        public static int cardContactScores = 2131230836;
        public static int cardLinks = 2131230837;
        public static int cardQuickStats = 2131230838;
        public static int cardSettings = 2131230839;
        public static int cardShare = 2131230840;
        public static int cardShiftNotes = 2131230841;
        public static int cardShiftRules = 2131230842;
        public static int menu_contact_scores = 2131231006;
        public static int menu_shift_links = 2131231007;
        public static int menu_shift_notes = 2131231008;
        public static int menu_shift_rules = 2131231009;
        public static int recyclerView = 2131231103;
        public static int searchView = 2131231122;
        public static int tvCallDate = 2131231220;
        public static int tvCallDuration = 2131231221;
        public static int tvCallName = 2131231222;
        public static int tvCallNote = 2131231223;
        public static int tvCallNumber = 2131231224;
        public static int tvCallType = 2131231225;
        public static int tvIncomingCalls = 2131231226;
        public static int tvIncomingDuration = 2131231227;
        public static int tvLinksPreview = 2131231228;
        public static int tvMenuCallsCount = 2131231229;
        public static int tvMenuContactsCount = 2131231230;
        public static int tvMenuLinksCount = 2131231231;
        public static int tvMenuNotesCount = 2131231232;
        public static int tvMenuRulesCount = 2131231233;
        public static int tvMissedCalls = 2131231234;
        public static int tvMissedDuration = 2131231235;
        public static int tvNotesPreview = 2131231236;
        public static int tvOutgoingCalls = 2131231237;
        public static int tvOutgoingDuration = 2131231238;
        public static int tvPageInfo = 2131231239;
        public static int tvRulesPreview = 2131231240;
        public static int tvTopNumbers = 2131231241;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_menu = 2131427357;
        public static int item_call_detail = 2131427374;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CallLogAnalyzer = 2131755553;

        private style() {
        }
    }
}
