/*
 * Feeds a grid of chat background thumbnails one fixed-size page at a time. resetList copies one
 * page from the full list into mList and pads it with nulls, so trailing cells show an empty
 * transparent tile. getView loads built-in backgrounds as drawable resources looked up by name and
 * others as files decoded from the thumbnail path. For those others it shows the status bar only
 * when no full background path is set. setSelectID picks which item shows the selection overlay.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nd.sms.R;
import com.nd.sms.model.BackImage;
import com.nd.sms.util.SmsBackgroundUtil;

import java.util.ArrayList;
import java.util.List;

public class BackgroudImageAdapter extends BaseAdapter {

  /**
   * 图片分页,表示当前是第几页
   */
  private int page;
  /**
   * 图片分页,表示每页显示多少张图片
   */
  private int pageSize;
  private Context mContext;

  /**
   * Compared with BackImage.getId in getView; it is 0 until setSelectID is called.
   */
  private int selctId;

  private List<BackImage> mList;

  public BackgroudImageAdapter(Context mContext, List<BackImage> list, int page, int pageSize) {
    super();
    this.mContext = mContext;
    this.mList = new ArrayList<BackImage>();
    this.page = page;
    this.pageSize = pageSize;
    resetList(list, page, pageSize);
  }

  /**
   * Always fills exactly pageSize slots. For example, page 2, pageSize 9 and 20 items give start
   * 18 and end 27, so items 18 and 19 are copied and 7 nulls follow. A negative page would make
   * list.get throw, and list must not be null.
   */
  public void resetList(List<BackImage> list, int page, int pageSize) {
    int start = page * pageSize;
    int end = start + pageSize;
    this.mList.clear();
    for (; start < end; start++) {
      if (start < list.size()) {
        this.mList.add(list.get(start));
      } else {
        this.mList.add(null);
      }
    }

  }

  @Override
  public int getCount() {
    return mList.size();
  }

  @Override
  public Object getItem(int position) {
    return mList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Item ids are just the slot positions, so they change when the page changes.
    return position;
  }
  
  public void setSelectID(int selectid) {
    this.selctId = selectid;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // Recycled views keep the previous cell's state, which is why each branch below sets the
    // visibility of the status bar and overlay again.
    View v = convertView;
    if (v == null) {
      LayoutInflater vi = LayoutInflater.from(mContext);
      v = vi.inflate(R.layout.backgroud_image_grid_item, null);
    }
    ImageView img = (ImageView)v.findViewById(R.id.img);
    View statu_bar = v.findViewById(R.id.bg_statu_bar);
    View select = v.findViewById(R.id.bg_select);
    BackImage _backInfo = mList.get(position);
    // A null slot is page padding: a blank tile with no status bar or selection mark.
    if (_backInfo == null) {
      img.setBackgroundResource(R.drawable.transparent);
      statu_bar.setVisibility(View.GONE);
      select.setVisibility(View.GONE);
    } else {
      if (SmsBackgroundUtil.isInnerBg(_backInfo)) {
        statu_bar.setVisibility(View.GONE);
        String _thumbnail = _backInfo.getThumbnail();
        // getIdentifier returns 0 when no drawable has that name, and then no background is set.
        int resId = mContext.getResources().getIdentifier(
                _thumbnail, "drawable", mContext.getPackageName());
        if (resId != 0) {
          img.setBackgroundResource(resId);
        } 
      } else if (SmsBackgroundUtil.isLocaleBg(_backInfo)) {
        statu_bar.setVisibility(View.GONE);
        String _thumbnail = _backInfo.getThumbnail();
        // createFromPath returns null when the thumbnail file is missing or cannot be decoded.
        Drawable d = Drawable.createFromPath(_thumbnail);
        if (d != null) {
          img.setBackgroundDrawable(d);
          String path = _backInfo.getBackgroundPath();
          // An empty background path turns the status bar on, in both the decoded and fallback
          // cases.
          if (!TextUtils.isEmpty(path)) {
            statu_bar.setVisibility(View.GONE);
          } else {
            statu_bar.setVisibility(View.VISIBLE);
          }
        } else {
          // 缩略图丢失,但原图可能还存在
          img.setBackgroundResource(R.drawable.transparent);
          String path = _backInfo.getBackgroundPath();
          if (!TextUtils.isEmpty(path)) {
            statu_bar.setVisibility(View.GONE);
          } else {
            statu_bar.setVisibility(View.VISIBLE);
          }
        }
      } else {
        String _thumbnail = _backInfo.getThumbnail();
        Drawable d = Drawable.createFromPath(_thumbnail);
        if (d != null) {
          img.setBackgroundDrawable(d);
          String path = _backInfo.getBackgroundPath();
          if (!TextUtils.isEmpty(path)) {
            statu_bar.setVisibility(View.GONE);
          } else {
            statu_bar.setVisibility(View.VISIBLE);
          }
        } else {
          img.setBackgroundResource(R.drawable.transparent);
          // Same rule as above, in one expression: the status bar shows only when the background
          // path is empty.
          statu_bar.setVisibility(TextUtils.isEmpty(_backInfo.getBackgroundPath()) ? View.VISIBLE : View.GONE);
        }
      }
      
      // Only the item whose id equals selctId shows the selection overlay.
      if (selctId == _backInfo.getId()) {
        select.setVisibility(View.VISIBLE);
      } else {
        select.setVisibility(View.GONE);
      }
      
    }
    // The tag holds the cell's BackImage, or null for padding, so later code can read it from the
    // view.
    v.setTag(_backInfo);
    return v;
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

}
