package com.belnerel.linkgarbage.resources;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int ic_launcher = 2131099744;
		public static final int jpush_ic_richpush_actionbar_back = 2131099745;
		public static final int jpush_ic_richpush_actionbar_divider = 2131099746;
		public static final int jpush_richpush_btn_selector = 2131099747;
		public static final int jpush_richpush_progressbar = 2131099748;
	}

	public static final class id {
		private id() {
		}

		public static final int actionbarLayoutId = 2131165209;
		public static final int fullWebView = 2131165248;
		public static final int icon = 2131165251;
		public static final int imgRichpushBtnBack = 2131165255;
		public static final int imgView = 2131165256;
		public static final int popLayoutId = 2131165326;
		public static final int pushPrograssBar = 2131165331;
		public static final int rlRichpushTitleBar = 2131165335;
		public static final int text = 2131165365;
		public static final int title = 2131165371;
		public static final int tvRichpushTitle = 2131165457;
		public static final int wvPopwin = 2131165469;
	}

	public static final class layout {
		private layout() {
		}

		public static final int customer_notitfication_layout = 2131296285;
		public static final int jpush_popwin_layout = 2131296288;
		public static final int jpush_webview_layout = 2131296289;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 2131427362;
	}

	public static final class style {
		private style() {
		}

		public static final int MyDialogStyle = 2131493030;
	}
}
