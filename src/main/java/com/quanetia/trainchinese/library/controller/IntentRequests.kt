/*
 * Defines the request codes used to tell apart results and callbacks from started activities and
 * permission requests. Each screen that returns a result has its own code. The values run
 * consecutively from 159 to 182, and they must stay distinct for onActivityResult-style dispatch
 * to choose the right branch.
 */
package com.quanetia.trainchinese.library.controller

class IntentRequests {

    companion object {

        /**
         * Only REQUEST_FOR_DETAIL derives from this base; the others are fixed numbers. Raising
         * the base to 160 would make REQUEST_FOR_DETAIL equal REQUEST_FOR_GROUP_MOVE.
         */
        private const val FIRST_REQUEST = 159

        const val REQUEST_FOR_DETAIL = FIRST_REQUEST
        const val REQUEST_FOR_GROUP_MOVE = 160
        const val REQUEST_FOR_ASSIGN_LISTS = 161
        const val REQUEST_FOR_MORE_DETAILS = 162
        const val REQUEST_FOR_POPUP = 163
        const val REQUEST_FOR_NOTES = 164
        const val REQUEST_FOR_ADD_CARD_TO_LISTS = 165
        const val REQUEST_FOR_ASSIGN_CARD_TO_LISTS = 166
        const val REQUEST_FOR_AUTO_FILL = 167
        const val REQUEST_FOR_CONFIRM_AUTO_FILL = 168
        const val REQUEST_FOR_TRAINING = 169
        const val REQUEST_FOR_SETTINGS = 170
        const val REQUEST_FOR_IMPORT = 171
        const val REQUEST_FOR_UPDATE = 172
        const val REQUEST_FOR_MEASURE_WORDS = 173
        const val REQUEST_FOR_FLEXIBLE_SLEEP = 174
        /**
         * ContentDetailPagerActivity starts discussions with this code and reloads discussion
         * counts when the result is RESULT_OK.
         */
        const val REQUEST_FOR_DISCUSSIONS = 175
        const val REQUEST_FOR_OCR_PHOTO = 176
        const val REQUEST_FOR_GALLERY_PHOTO = 177
        const val REQUEST_FOR_CAMERA_PERMISSIONS = 178
        const val REQUEST_FOR_STORAGE_PERMISSIONS = 179
        const val REQUEST_FOR_FIRST_TIME_STORAGE_PERMISSIONS = 180
        const val REQUEST_FOR_SEARCH = 181
        const val REQUEST_FOR_DEEP_LINKED_WORDS = 182
    }
}
