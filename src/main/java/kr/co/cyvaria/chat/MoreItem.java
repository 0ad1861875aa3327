package kr.co.cyvaria.chat;

/**
 * One row of the event list in MoreFragment. type says what a click does with info (a request
 * path, a link, a web page or an app page); icon and content are shown beside the title.
 */
public final class MoreItem {
	String icon;
	String title;
	String content;
	String type;
	String info;

	// The first value of an event_item reply is the row's second line.
	public MoreItem(String content, String title, String icon, String type, String info) {
		this.content = content;
		this.title = title;
		this.icon = icon;
		this.type = type;
		this.info = info;
	}
}
