package com.soldarel.pill.model;

parcelable SchemeItem;
