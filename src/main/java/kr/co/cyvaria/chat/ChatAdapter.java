/*
 * Backs a chat list view with an in-memory list of ChatMessage objects, which callers grow with
 * addItem, extend with appendContent and trim with removePendingMessage. getView builds a
 * ChatListItem from the message at a position on first use, and when a view is recycled it rebinds
 * every displayed field from that message, so nothing from the previous row survives.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ChatAdapter extends BaseAdapter {
    private Context context;
    private String friendIndex = "";
    /**
     * Package-visible and kept in display order: position n here is row n in the list view, and
     * getView indexes it without the bounds check that getItem makes.
     */
    List<ChatMessage> items = new ArrayList<>();

    public ChatAdapter(Context context, String friendIndex) {
        this.context = context;
        this.friendIndex = friendIndex;
    }

    public final void removePendingMessage(String content) {
        // Removes only the head item, and only if it is a date row (rowType -1) with identical
        // content. An empty list or any mismatch leaves items unchanged.
        if (this.items.size() <= 0 || this.items.get(0).rowType != -1 || !this.items.get(0).content.equals(content)) {
            return;
        }
        this.items.remove(0);
    }

    /**
     * atHead true inserts at index 0 and shifts every existing row down by one, while false
     * appends at the end.
     */
    public final void addItem(boolean atHead, ChatMessage chatMessage) {
        if (atHead) {
            this.items.add(0, chatMessage);
        } else {
            this.items.add(chatMessage);
        }
    }

    /**
     * Scans from the top for the first message whose chatIndex matches and joins the new text
     * after a newline, so "hi" plus "there" becomes "hi\nthere"; returns false and changes nothing
     * when no message has that index.
     */
    public final boolean appendContent(int chatIndex, String content) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).chatIndex == chatIndex) {
                this.items.get(i).content = this.items.get(i).content + "\n" + content;
                return true;
            }
        }
        return false;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int position) {
        if (position < 0 || position >= this.items.size()) {
            return null;
        }
        return this.items.get(position);
    }

    /**
     * The id is only the position, so a message's id shifts whenever addItem inserts at the head.
     */
    @Override // android.widget.Adapter
    public final long getItemId(int position) {
        return position;
    }

    @Override // android.widget.Adapter
    public final View getView(int position, View view, ViewGroup viewGroup) {
        ChatListItem chatItemView;
        if (view == null) {
            chatItemView = new ChatListItem(this.context, this.items.get(position), this.friendIndex);
        } else {
            // Every view this adapter hands out is a ChatListItem, so the cast holds, and all the
            // setters below run so the row reflects only the current message.
            chatItemView = (ChatListItem) view;
            int avatarId = this.items.get(position).avatarId;
            chatItemView.setFriendIndex(this.friendIndex);
            chatItemView.setChatIndex(this.items.get(position).chatIndex);
            chatItemView.setIsImage(this.items.get(position).imageType);
            chatItemView.setIsMe(this.items.get(position).isMine);
            chatItemView.setType(this.items.get(position).rowType);
            chatItemView.loadPhoto(avatarId, this.items.get(position).photoUrl);
            chatItemView.setNickName(this.items.get(position).nickName, avatarId);
            chatItemView.setContent(this.items.get(position).content);
            chatItemView.setTime(this.items.get(position).time);
            chatItemView.setRead(this.items.get(position).read);
        }
        return chatItemView;
    }
}
