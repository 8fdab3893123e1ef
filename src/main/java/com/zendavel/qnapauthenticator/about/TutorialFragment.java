/*
 * Defines the tutorial pages by position. Each page pairs a title string, an image and a detail
 * string. It also gives the base tutorial FirstAddAccountActivity as its start page class.
 */
package com.zendavel.qnapauthenticator.about;

import com.zendavel.qnapauthenticator.R;
import com.zendavel.qnapauthenticator.firstadd.FirstAddAccountActivity;
import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialFragment;

public class TutorialFragment extends QBU_TutorialFragment {
    @Override
    protected Class<?> getStartPageClass() {
        return FirstAddAccountActivity.class;
    }

    @Override
    protected TutorialStyle getTutorialStyle() {
        return TutorialStyle.STYLE_2;
    }

    @Override
    protected TutorialPageInfo getTutorialPageInfo(int pagePosition) {
        // Positions 0 to 2 map to the three pages. Any other position, including a negative one,
        // falls through to null.
        switch(pagePosition){
            case 0:
                return new TutorialPageInfo(R.string.tutorial_title_page0, R.drawable.ic_img_intro0, R.string.tutorial_detail_page0);
            case 1:
                return new TutorialPageInfo(R.string.tutorial_title_page1, R.drawable.ic_img_intro1, R.string.tutorial_detail_page1);
            case 2:
                return new TutorialPageInfo(R.string.tutorial_title_page2, R.drawable.ic_img_intro2, R.string.tutorial_detail_page2);
        }
        return null;
    }
}
