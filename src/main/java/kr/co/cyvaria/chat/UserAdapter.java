/*
 * Keeps a ranked list of conversation rows, one per user index, and renders them as UserItemView.
 * addOrUpdate finds a row by a linear scan of user index: a new user is appended and bubbled up,
 * while an existing row changes its time, content, points and position only when its extraIndex or
 * extraCount rises. A negative unread count means one more incoming message rather than a total.
 * When such a message is not accepted, a lookupKey283 message goes to MainPage.messageHandler
 * instead.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class UserAdapter extends BaseAdapter {
    
    private Context context;
    
    /**
     * List order is display order; bubbleUp moves higher-ranked rows toward the top.
     */
    List<MessageItem> items = new ArrayList<MessageItem>();
    
    public UserAdapter(Context context) {
        this.context = context;
    }
    
    /**
     * Swaps the item at startIndex upward while it outranks the item above. An index out of range
     * does nothing. Example: extraCount [5, 3, 8] with startIndex 2 gives [5, 8, 3], then [8, 5,
     * 3].
     */
    private void bubbleUp(int startIndex) {
    	
    	int h = items.size();
    	
    	if (startIndex < 0 || startIndex >= h) {
        	return;
        }
    	
    	// 위 아이템보다 순위가 높은 동안 위로 올린다.
        boolean bubbleMore = true;
        
        while (bubbleMore) {
        	
        	MessageItem tempItem, tempItem2;
        	
        	tempItem = items.get(startIndex);
            int s = startIndex - 1;
            if (s < 0) {
            	bubbleMore = false;
            	break;
            }
            tempItem2 = items.get(s);
            
            // Either field being higher is enough to move up. Example: above has count 5 and index
            // 2, this row count 3 and index 3; the higher index swaps them.
            if (tempItem.extraCount > tempItem2.extraCount || tempItem.extraIndex > tempItem2.extraIndex) {
            	items.set(startIndex, items.get(s));
            	items.set(s, tempItem);
            }
            else {
            	bubbleMore = false;
            }
            
            // After a swap the item sits at s, so the next pass compares it with the row above
            // that.
            startIndex--;
            
        }
    	
	}
    
    public final void clear() {
    	items.clear();
    }
    
	/**
	 * Returns true when a new row is added and false when an existing one is updated; argUserIndex
	 * must not be null, as equals is called on it.
	 */
	public final boolean addOrUpdate(String argNickname, 
							 String argUserIndex, 
							 String argLocation, 
							 int argGender, 
							 int argAge, 
							 int argFriendFlag, 
							 String argTime, 
							 String argLastMessage, 
							 int argUnreadCount, 
							 boolean argOnline, 
							 String argDistance,
							 int argFreePoint,
							 int argVipLevel,
							 boolean argVipProfilePicture) {
		
		int existIndex = -1;
		int tmpSize = items.size();

		for (int i = 0; i < tmpSize; i++) {
			
			MessageItem item = items.get(i);
			if (argUserIndex.equals(item.userIndex) == true) {
				existIndex = i;
				break;
			}
		}
		
		if (existIndex >= 0) {
			
			// Marked updated on every match, whether or not the new data is accepted below.
			items.get(existIndex).updated = true;
			
			boolean acceptMessage = false;
			// A row only takes the new time, content, online, points, VIP data and position when
			// extraIndex or extraCount rises.
			if (items.get(existIndex).extraIndex < argVipLevel || items.get(existIndex).extraCount < argFreePoint) {
				acceptMessage = true;
			}
			
			// The photo path is kept from the first add and is never updated here.
			items.get(existIndex).userIndex = argUserIndex;
			items.get(existIndex).nickname = argLocation;
			items.get(existIndex).gender = argGender;
			items.get(existIndex).age = argAge;
			
			// A negative count adds one when accepted, otherwise posts lookupKey283 with "-1" to
			// MainPage; a zero or positive count replaces both unread count and friend type.
			if (argUnreadCount < 0) {
				
				if (acceptMessage == true) {
					// 사용자가 보낸 메시지를 애드어답터가 직접 접근하여 1씩 증가시킨다.
					items.get(existIndex).unreadCount += 1;
				}
				else {
					Message message = MainPage.messageHandler.obtainMessage();
					Bundle bundle = new Bundle();

					bundle.putString(indexs_list.lookupKey202, indexs_list.lookupKey283);
					bundle.putString(indexs_list.lookupKey287, "-1");

					message.setData(bundle);
					MainPage.messageHandler.sendMessage(message);
				}
				
			}
			else {
				items.get(existIndex).unreadCount = argUnreadCount;
				items.get(existIndex).friendType = argFriendFlag;
			}
			
			// A distance of "??km" leaves the stored distance unchanged.
			if (!argDistance.equals("??km")) {
				items.get(existIndex).distance = argDistance;
			}
			
			if (acceptMessage == true) {
				items.get(existIndex).time = argTime;
				items.get(existIndex).content = argLastMessage;
				items.get(existIndex).flag = argOnline;
				
				// An extraCount of 0 or less never overwrites the stored value.
				if (argFreePoint > 0) {
					items.get(existIndex).extraCount = argFreePoint;
				}
				
				items.get(existIndex).extraIndex = argVipLevel;
				items.get(existIndex).confirmed = argVipProfilePicture;
				
				// 업데이트가 되었으므로 이 아이템을 위로 올린다.
				bubbleUp(existIndex);
			}
			
    		// Returning false tells the caller no row was added.
    		return false;
		}
		else {
			
			// A new row never stores a negative unread count; a negative value becomes 1.
			if (argUnreadCount < 0) {
				argUnreadCount = 1;
			}
			
			MessageItem item = new MessageItem(argNickname, 
											  argUserIndex, 
											  argLocation, 
											  argGender, 
											  argAge, 
											  argFriendFlag, 
					 						  argTime, 
					 						  argLastMessage, 
					 						  argUnreadCount, 
					 						  argOnline, 
					 						  argDistance, 
					 						  argFreePoint, 
					 						  argVipLevel, 
					 						  argVipProfilePicture);
			
			items.add(item);
			
			// 새 아이템은 맨 아래에 추가되었으므로 위로 올린다.
			bubbleUp(items.size()-1);
			
			// Returning true tells the caller a new row was added.
			return true;
		}
		
	}

    public final int getCount() {
        return items.size();
    }

	public final Object getItem(int position) {
		return items.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}
	
	public final View getView(int position, View convertView, ViewGroup parent) {
        
		UserItemView itemView;
		
        if (convertView == null) {
            
        	itemView = new UserItemView(context, items.get(position));
        	
        }
        else {
        	
        	// A recycled view is refilled from every shown field; the photo setter also takes
        	// gender.
        	itemView = (UserItemView) convertView;
            
        	int tempGender = items.get(position).gender;
        	int tempAge = items.get(position).age;
        	
            itemView.setUserIndex(items.get(position).userIndex);
            itemView.setPhoto(tempGender, items.get(position).photoPath);
            itemView.setNameAndGender(items.get(position).nickname, tempGender, tempAge);
            itemView.setFriendType(items.get(position).friendType);
            itemView.setTime(items.get(position).time);
            itemView.setContent(items.get(position).content);
            itemView.setUnread(items.get(position).unreadCount);
            itemView.setDistance(items.get(position).distance);
            itemView.setConfirm(items.get(position).confirmed);
        	
        }

        return itemView;
	}
}
