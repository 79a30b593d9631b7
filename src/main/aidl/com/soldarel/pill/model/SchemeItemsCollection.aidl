package com.soldarel.pill.model;

parcelable SchemeItemsCollection;
