/*
 * Feeds a list of ChatItem rows to a list widget and draws each one in a TalkItemView set to
 * picture mode. Other code fills the package-visible items list. clearItems and removeItem change
 * the list, and getCount, getItem and getView read it by position.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ReceiveMessageAdapter extends BaseAdapter {
   private Context context;
   List<ChatItem> items = new ArrayList();

   public ReceiveMessageAdapter(Context context) {
      this.context = context;
   }

   public final void clearItems() {
      this.items.clear();
   }

   /**
    * Removes only the first item whose userId equals alt_userId and returns whether one was found.
    * The loop stops after that removal, so any later item with the same userId stays.
    */
   public final boolean removeItem(String alt_userId) {
      boolean retval = false;
      int i = 0;

      while(i < this.items.size()) {
         if(this.items.get(i).userId.equals(alt_userId)) {
            retval = true;
            this.items.remove(i);
            break;
         }

         ++i;
      }

      return retval;
   }

   @Override
   public final int getCount() {
      return this.items.size();
   }

   @Override
   public final Object getItem(int position) {
      return this.items.get(position);
   }

   @Override
   public final long getItemId(int position) {
      // The id is simply the position, so after a removal it changes for every item that followed.
      return (long)position;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      TalkItemView itemView;
      // A new view is built from the item itself. A recycled view gets its type and every item
      // field reset through setters, so no value from its previous row remains.
      if(convertView == null) {
         itemView = new TalkItemView(this.context, this.items.get(position), TalkItemView.TYPE_PICTURE);
      } else {
         itemView = (TalkItemView)convertView;
         itemView.setViewType(TalkItemView.TYPE_PICTURE);
         itemView.setContent(this.items.get(position).content);
         itemView.setTime(this.items.get(position).time);
         itemView.setUserIds(this.items.get(position).userId, this.items.get(position).ownerId);
         itemView.setNickname(this.items.get(position).name, this.items.get(position).gender, this.items.get(position).age);
         itemView.setDistance(this.items.get(position).distance);
         itemView.setPicture(this.items.get(position).picture);
         itemView.setPhoto(this.items.get(position).photo);
         itemView.setButton(this.items.get(position).hasButton);
      }

      return (View)itemView;
   }
}
