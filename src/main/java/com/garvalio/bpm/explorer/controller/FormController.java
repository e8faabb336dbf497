/*
 * Registers a REST controller whose single handler answers requests sent to the /explorer/form
 * path.
 */
package com.garvalio.bpm.explorer.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/explorer")
public class FormController {
    @RequestMapping("/form")
    public String formHtml( ){
        return null;
    }
}
