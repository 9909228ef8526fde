/*
 * Resolves a name, with every "fi-" removed, to a drawable id in the app's own package;
 * getIdentifier gives 0 when nothing matches.
 */
package io.dcloud;

import android.content.Context;

public class ImgToos {

    public static int  getImgPath(Context mContext,String name){
        name =  name.replace("fi-","");
        return  mContext.getResources().getIdentifier( name,
                "drawable", mContext.getPackageName());
    }
}
