package com.mj.dsl.service;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.dto.UserDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface UserService {

    /**
     * Eleven positional parameters, ten of them String, so arguments are easy to swap without a
     * compile error.
     */
    int save(String name, String realName, String password, Integer isDel, String email, String phone, String description, String username, String token, String salt, String avatar);

    int save(UserDto userDto);

    boolean changePassword(Integer id, String oldPassword, String newPassword);

    /**
     * Accounts are matched on oauthId together with the provider code.
     */
    boolean exists(String oauthId, int oauthProvider);

    UserDto select(String oauthId, int oauthProvider);

    UserDto select(int id);

    boolean login(UserDto userDto, String name, String contact, String salt, HttpServletRequest request);

    List<JSONObject> selectAll();

    int updateIsDel(int userId, int isDel);
}
