/*
 * Adds nothing to WalkingAboutApp, so all behaviour comes from that base class.
 */
package com.velnovia.wa.napoli99;

import biz.velnovia.wa_lib.WalkingAboutApp;

public class Napoli99App extends WalkingAboutApp {

}
