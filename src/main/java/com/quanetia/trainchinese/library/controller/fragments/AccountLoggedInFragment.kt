/*
 * Declares an empty interface with no members or supertypes.
 */
package com.quanetia.trainchinese.library.controller.fragments

interface AccountLoggedInFragment {

}
