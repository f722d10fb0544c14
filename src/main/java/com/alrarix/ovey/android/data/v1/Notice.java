/*
 * Holds one notice's id, type, text, image and link URLs and two long times; NoticeType turns
 * integer codes into labels, plain or as HTML.
 */
package com.alrarix.ovey.android.data.v1;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
public class Notice {

    public enum NoticeType {

        GENERAL(1),

        NEWS(2),

        PERSONAL(3);

        private int type;

        NoticeType(int type) {
            this.type = type;
        }

        /**
         * Overloads the built-in valueOf(String); codes other than 2 and 3 fall back to GENERAL,
         * e.g. valueOf(7) gives GENERAL.
         */
        public static NoticeType valueOf(int type) {
            switch (type) {
                case 2:
                    return NoticeType.NEWS;
                case 3:
                    return NoticeType.PERSONAL;
                default:
                    return NoticeType.GENERAL;
            }
        }

        @Override
        public String toString() {
            // Switches on the stored code, so GENERAL (1) takes the default label.
            switch (type) {
                case 2:
                    return "기획 보도";
                case 3:
                    return "내 알림 ";
                default:
                    return "알림";
            }
        }

        public String getHtml() {
            // Each label is bold, bracketed, colour-coded and ends in a space so text can follow.
            switch (type) {
                case 2:
                    return "<font color='#ffcc33'><b>[기획 보도]</b></font> ";
                case 3:
                    return "<font color='#99cc33'><b>[내 알림]</b></font> ";
                default:
                    return "<font color='#26a9df'><b>[알림]</b></font> ";
            }
        }

    }

    long no;

    NoticeType type;

    String title;

    String summary;

    String previewImgUrl;

    String linkUrl;

    long registerAt;

    long endAt;

}
