/*
 * Backs a list of text options in single-select or multi-select mode, keeping the selection in a
 * boolean array that the caller passes in. setData stores that array by reference, so setSelect
 * changes entries in the caller's own array and getMultiSelectPosition returns that same array.
 * setData must run before rows are drawn, and the array needs at least as many entries as the text
 * list.
 */
package com.talrato.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrato.smarthome.R;

import java.util.ArrayList;

public class OptionSelectListAdapter extends BaseAdapter {
    
    private Context mContext;
    public int mType;//0：单选，其它多选
    private ArrayList<String> mTextList;    
    
    private boolean[] mSelectArray;
    
    
    public OptionSelectListAdapter(Context context, int singleOrMulti) {
        mContext = context;
        mType=singleOrMulti;
    }
    
    public void setData(ArrayList<String> list,boolean[] selectArray){
        mTextList=list;
        mSelectArray=selectArray;
    }
    
    /**
     * Returns the first index that is true, or 0 when none is set or no array was given, so a
     * result of 0 alone does not prove row 0 is selected.
     */
    public int getFirstSelectPosition(){
        if(mSelectArray!=null){
            for(int i=0;i<mSelectArray.length;i++){
                if(mSelectArray[i]){
                        return i;
                }
            }
        }
        return 0;
    }
    
    public boolean[] getMultiSelectPosition(){
        return mSelectArray;
    }
    
    public void setSelect(int position){
        if(mTextList==null || mSelectArray==null) 
            return;
        // In single mode exactly the given index becomes true. For example, with 3 entries and
        // position 1 the array becomes false, true, false. An index at or past the end leaves the
        // array unchanged.
        if(mType==0){
            if(position<mSelectArray.length){ 
                for(int i=0;i<mSelectArray.length;i++){
                    if(i!=position)
                        mSelectArray[i]=false;
                    else
                        mSelectArray[i]=true;
                }
                this.notifyDataSetChanged();
            }
        }else{
            // In multi mode only this one entry is toggled.
            mSelectArray[position]=!mSelectArray[position];
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return (mTextList==null)?0:mTextList.size();
    }

    @Override
    public Object getItem(int position) {
        return (mTextList==null)?0:mTextList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
  
        View view=convertView;
        if(view==null){
            LayoutInflater inflater=LayoutInflater.from(mContext);
            // The layout is chosen once, when the row is inflated. Recycled views keep that
            // layout, so changing mType afterwards would mix the two layouts in one list.
            if(mType==0)
                view=inflater.inflate(R.layout.option_select_list_item_single, parent,false);
            else
                view=inflater.inflate(R.layout.option_select_list_item_multi, parent,false);
        }
        String text=mTextList.get(position);
        TextView textView=(TextView)view.findViewById(R.id.leftText);
        textView.setText(text);
        // Only multi mode draws a check icon here; this method shows no selection state on
        // single-mode rows.
        if(mType!=0){
            ImageView imageView=(ImageView)view.findViewById(R.id.rightImage);
            imageView.setVisibility(View.VISIBLE);
            if(mSelectArray[position]){
                imageView.setImageResource(R.drawable.ic_checked_multi);
            }else{
                imageView.setImageResource(R.drawable.ic_unchecked_multi);
            }
        }

        return view;
    }

}
