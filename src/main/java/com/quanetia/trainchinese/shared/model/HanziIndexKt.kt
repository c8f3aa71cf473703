package com.quanetia.trainchinese.shared.model
