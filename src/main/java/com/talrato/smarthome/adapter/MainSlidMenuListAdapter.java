/*
 * Builds the rows of a slide menu from a fixed label array, giving every row the same icon and
 * styling the row marked as selected. The selected index is held here and changed only through
 * setCurrentSelect, which does not call notifyDataSetChanged, so a list shows a new selection only
 * after it redraws. The last two rows get extra text: the final row appends the installed
 * package's version name, and the row before it appends a fixed suffix.
 */
package com.talrato.smarthome.adapter;

import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppContext;

public class MainSlidMenuListAdapter extends BaseAdapter {
    /**
     * Order matters here: getView finds the version row and the suffixed row by counting back from
     * the end of this array, so adding labels after them would shift those roles.
     */
    private String[] menItemArray={"智慧家庭","个人中心","下载最新版本","提交日志","","版本号"};
    private AppContext mAppContext;
    private int mCurrentSelect;
    
    public MainSlidMenuListAdapter(AppContext appContext) {
        super();
        this.mAppContext=appContext;
        // Row 0 starts out selected.
        this.mCurrentSelect=0;
    }

    public void setCurrentSelect(int position) {
        mCurrentSelect=position;
    }

    public int getCurrentSelect() {
        return mCurrentSelect;
    }

    @Override
    public int getCount() {
        return menItemArray.length;
    }

    @Override
    public Object getItem(int position) {
        return menItemArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        TextView textView;
        int imageResource=R.drawable.ic_compose_inverse;
        
        // A recycled row is reused as it is; every view in it is set again below, so no text or
        // style is carried over from the position it last showed.
        if(convertView==null)
            convertView=LayoutInflater.from(this.mAppContext)
            .inflate(R.layout.main_slidemenu_list_item, parent,false);
        
        imageView=(ImageView)convertView.findViewById(R.id.icon);
        imageView.setImageResource(imageResource);
        textView=(TextView)convertView.findViewById(R.id.text);
        if(position==menItemArray.length-1){
            PackageInfo pi=mAppContext.mSystem.getPackageInfo();
            textView.setText(menItemArray[position]+" :"+pi.versionName);
        }else if(position==menItemArray.length-2){
            textView.setText(menItemArray[position]+"203.0.113.10");
        }else{
            textView.setText(menItemArray[position]);
        }
        // The selected row gets the focus colour and bold type, and every other row is set back to
        // slate and normal, which recycled views need.
        if(this.mCurrentSelect==position){
            textView.setTextColor(this.mAppContext.getResources().getColor(R.color.timeline_focus_color));
            textView.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
        }else{
            textView.setTextColor(this.mAppContext.getResources().getColor(R.color.grayslate));
            textView.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
        }
        
        return convertView;
    }

}
