/*
 * Lists the logged-in user's circles from the login data held by the shared AppContext, reading
 * the array again on every call instead of keeping a copy. Each row shows the circle's name. It
 * gets a current marker in front when its cid equals the cid of the login's current circle,
 * ignoring case.
 */
package com.talrato.smarthome.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.bean.Circle;

public class RightSlidMenuListAdapter extends BaseAdapter{

    private AppContext mAppContext;
    
    public RightSlidMenuListAdapter(AppContext appContext){
        mAppContext=appContext;
    }
    @Override
    public int getCount() {
        // isCircleListOk(0) is true exactly when the array is non-null and non-empty, so a null or
        // empty array gives 0 rows.
        return isCircleListOk(0)?mAppContext.mLogin.mCircleList.length:0;
    }

    @Override
    public Object getItem(int position) {
        return !isCircleListOk(position)?0:mAppContext.mLogin.mCircleList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Circle circle;
        ImageView imageView;
        TextView textView;
        String defaultCid="";
        
        if(convertView==null){
            convertView=LayoutInflater.from(this.mAppContext)
            .inflate(R.layout.right_slidemenu_list_item, parent,false);
        }
        
        if(!isCircleListOk(position))
            convertView=null;
        else{
            circle=mAppContext.mLogin.mCircleList[position];
            imageView=(ImageView)convertView.findViewById(R.id.icon);
            textView=(TextView)convertView.findViewById(R.id.text);
            // The current cid is read only when circleOk() holds, which guards the access to
            // mCircle.
            if(mAppContext.mLogin.circleOk())
                defaultCid=mAppContext.mLogin.mCircle.cid;
            if(circle.cid.equalsIgnoreCase(defaultCid)){
                textView.setText("(当前)"+circle.name);
            }else{
                textView.setText(circle.name);
            }
        }
        return convertView;
    }
    
    /**
     * Returns false when the array is null or empty, or when position is at or past its length.
     */
    public boolean isCircleListOk(int position){
        return (mAppContext.mLogin.mCircleList==null 
                || mAppContext.mLogin.mCircleList.length==0 
                || position>=mAppContext.mLogin.mCircleList.length) 
                ?false:true;
    }
    
}
