package kr.co.cyvaria.chat;

// 실제 아이템의 내용을 위한 클래스
public final class NearItem {
	/**
	 * Starts empty, not null, since the item view calls equals on it.
	 */
	String userIndex    = "";
	String nickName;
	String subject;
	String photoUrl;
	String distance;
	String time;
	int gender;
	int age;
	boolean messageEnabled;
	int subjectIndex;
	boolean highlighted;
	int extra;
	
	// 시간 항목이 없으면 빈 문자열을 돌려준다.
	public final String getTime() {
		if(time != null)
			return time;
		return "";
	}
}
