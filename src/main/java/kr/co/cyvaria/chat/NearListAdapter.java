package kr.co.cyvaria.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

// 아이템을 표시하기 위한 Adapater
public final class NearListAdapter extends BaseAdapter {
	
	private Context context;
	
	List<NearItem> items = new ArrayList<NearItem>(); // 아이템들을 저장해 놓기 위한 배열 공간
	
	// 목록 마지막에 붙는 Footer view
	View footerView  = null;
	
	boolean showFooter = true;
	
	// NearItemView.TYPE_GRID for the grid, TYPE_NEAR for the list
	int viewType = NearItemView.TYPE_GRID;
	
	public NearListAdapter(Context c) {
		context = c;
	}
	
	public final void clearItems() {
		items.clear();
	}
	
	// items에 아이템을 추가
	public final void addItem(NearItem item) {
		items.add(item);
	}
	
	@Override
	public final int getCount() {
		// The footer, when set, takes one extra position after the items, e.g. 5 items give a
		// count of 6.
		if(footerView == null)
			return items.size();
		return items.size() + 1;
	}
	
	@Override
	public final Object getItem(int position) {
		// The footer position has no item and yields null.
		if(position >= items.size()) {
			return null;
		}
		else {
			return items.get(position);
		}
	}
	 
	// position을 그대로 아이디로 사용한다.
	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Footer view 설정
		if(footerView != null) {
			// The last position is the footer view itself, not a row.
			if(position == getCount() - 1) {
				return footerView;
			}
		}
		// View용 객체가 생성되었는지를 체크한다. 만일 null 이면 객체가 생성되지 않았다는 뜻이므로 객체를 생성해 준다.
		// 객체를 생성하고, 거기에 setXXX() 함수를 이용해서 데이터를 추가한다.
		// 반대로 null이 아닌 경우는 계속해서 객체를 생성하지 않고 setXXX() 함수를 이용하여 데이터만 set한다.
		if(convertView == null) {
			convertView = new NearItemView(context, items.get(position), viewType);
		}
		else {
			NearItemView itemView = (NearItemView) convertView;
			int genderVal = items.get(position).gender;
			int ageVal    = items.get(position).age;
			String nickNameVal = items.get(position).nickName;
			
			// Recycled rows get every field reset, including the layout type, since the old row
			// showed another user.
			itemView.setViewType(viewType);
			itemView.setUserIndex(items.get(position).userIndex);
			itemView.setMessageButton(items.get(position).messageEnabled);
			itemView.setProfile(nickNameVal, genderVal, ageVal); // 닉네임, 성별, 나이
			
			items.get(position);
			itemView.setPhoto(items.get(position).photoUrl);
			itemView.setSubject(items.get(position).subjectIndex, items.get(position).subject);
			itemView.setDistance(items.get(position).distance);
			itemView.setTime(items.get(position).getTime());
		}
		return convertView;
	}

}
