/*
 * Shows one tab built from an inflated layout holding an icon and a text label, and recolors the
 * label from theme attributes as its pressed and selected states change. Both state overrides set
 * the color before passing the state on to RelativeLayout, so whichever runs last decides the
 * color. Selected or pressed gives the highlight color, setPressed(false) on an unselected tab
 * gives the normal color, and setSelected(false) gives the disable color.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXThemeUtils;

public class MXTabButtonView extends RelativeLayout {
    ImageView _image;
    TextView _text;

    public MXTabButtonView(Context context) {
        super(context);
        init();
    }

    public MXTabButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MXTabButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init(){
        inflate( getContext(), R.layout.mx_tab_view_layout, this );
        _image = (ImageView)findViewById(R.id.tabIcon);
        _text = (TextView)findViewById(R.id.tabText);
    }

    @Override
    public void setPressed(boolean pressed) {
        
        // Checking isSelected alongside the pressed flag keeps a selected tab highlighted when a
        // press is released.
        if( pressed || isSelected() ){
            // The attribute is resolved against the current theme on every call, then turned into
            // a color through getResources.
            int colorId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_text_highlight_color );
            _text.setTextColor( getResources().getColor(colorId) );
        }else{
            int colorId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_text_normal_color );
            _text.setTextColor( getResources().getColor(colorId) );
        }
        
        super.setPressed(pressed);
    }
    
    @Override
    public void setSelected(boolean selected) {
        if( selected ){
            int colorId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_text_highlight_color );
            _text.setTextColor( getResources().getColor(colorId) );
        }else{
            int colorId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_text_disable_color );
            _text.setTextColor( getResources().getColor(colorId) );
        }
        
        super.setSelected(selected);
    }

    public void setTabIconResource( int resId ){
        // The resource becomes the icon's background, not its image source.
        _image.setBackgroundResource(resId);
    }

    public void setTabText( String text ){
        _text.setText(text);
    }
}
