package com.torbeto.nhsemployers;

public final class R
{
	public static final class attr
	{
		public static final int fillDirection = 0x7f010000;
	}

	public static final class bool
	{
		public static final int isLarge = 0x7f080000;
	}

	public static final class dimen
	{
		public static final int outlineStrokeWidth = 0x7f090000;
	}

	public static final class drawable
	{
		public static final int activity_main = 0x7f020000;
		public static final int blue_gradient = 0x7f020001;
		public static final int header_gradient = 0x7f020002;
		public static final int ic_launcher = 0x7f020003;
		public static final int list_divider = 0x7f020004;
		public static final int outline_shape = 0x7f020005;
		public static final int outline_shape_twitter = 0x7f020006;
		public static final int progress_spinner = 0x7f020007;
	}

	public static final class id
	{
		public static final int activityMainBackground = 0x7f050006;
		public static final int holder = 0x7f050001;
		public static final int horizontal = 0x7f050002;
		public static final int latestDescription = 0x7f05000a;
		public static final int latestLeftColumn = 0x7f05000b;
		public static final int latestPubDate = 0x7f050009;
		public static final int latestRightColumn = 0x7f05000c;
		public static final int latestTitle = 0x7f050008;
		public static final int listHeader = 0x7f050004;
		public static final int position = 0x7f050000;
		public static final int progressSpinner = 0x7f050005;
		public static final int tweetDate = 0x7f05000f;
		public static final int tweetLeftColumn = 0x7f050011;
		public static final int tweetMessage = 0x7f050010;
		public static final int tweetProfilePicture = 0x7f05000d;
		public static final int tweetRightColumn = 0x7f050012;
		public static final int tweetUsername = 0x7f05000e;
		public static final int vertical = 0x7f050003;
		public static final int webView = 0x7f050007;
	}

	public static final class layout
	{
		public static final int activity_list_display = 0x7f030000;
		public static final int activity_main = 0x7f030001;
		public static final int activity_twitter_webview = 0x7f030002;
		public static final int list_row_latest = 0x7f030003;
		public static final int list_row_latest_one_item = 0x7f030004;
		public static final int list_row_tweet = 0x7f030005;
		public static final int list_row_tweet_one_item = 0x7f030006;
	}

	public static final class raw
	{
		public static final int coordinates = 0x7f040000;
	}

	public static final class string
	{
		public static final int app_name = 0x7f060000;
		public static final int hello_world = 0x7f060001;
		public static final int menu_settings = 0x7f060002;
	}

	public static final class style
	{
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
	}

	public static final class styleable
	{
		public static final int[] fillDirection = { 0x7f010000 };
		public static final int fillDirection_fillDirection = 0;
	}
}
