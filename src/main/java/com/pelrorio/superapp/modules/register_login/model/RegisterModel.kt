package com.pelrorio.superapp.modules.register_login.model

/** The mobile number that a registration is for. */
class RegisterModel(val mobileNumber: String)
