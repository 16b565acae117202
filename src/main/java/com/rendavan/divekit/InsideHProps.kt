package com.rendavan.divekit
