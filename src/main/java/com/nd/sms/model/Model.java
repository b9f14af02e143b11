package com.nd.sms.model;

/**
 * Base of the MMS slideshow models (slideshow, slide, media, region) that presenters show.
 */
public class Model {
}
